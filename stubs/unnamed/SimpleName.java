/*
 * Minimal stand-in declaration for a library internal that the files
 * ClassKey.java and SessionHandler.java reference.
 */
package unnamed;

public final class SimpleName {
}
