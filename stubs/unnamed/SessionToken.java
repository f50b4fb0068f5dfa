/*
 * Minimal stand-in declaration for a library internal that the file
 * SessionHandler.java references.
 */
package unnamed;

public interface SessionToken {
}
