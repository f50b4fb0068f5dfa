/*
 * Minimal stand-in declaration for a decompiled library internal that the first-commit files
 * ClassKey.java and SessionHandler.java reference.
 */
package unnamed;

public final class SimpleName {
}
