/*
 * Minimal stand-in declaration for a decompiled library internal that the first-commit file
 * SessionHandler.java references.
 */
package unnamed;

public interface SessionToken {
}
