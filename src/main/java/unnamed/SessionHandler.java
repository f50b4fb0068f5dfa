/*
 * Declares what a session handler offers: binding a name, opening channels, receiving data,
 * removing listeners and closing.
 */
package unnamed;

public interface SessionHandler {
    void bindSession(SessionToken session, SimpleName name);

    void close();

    void handleData(Object data);

    SessionChannel openChannel(SessionToken session);

    void removeListener(SessionListener listener);
}
