/*
 * Minimal stand-in declaration for a decompiled library internal that the first-commit file
 * ClassKey.java references.
 */
package unnamed;

public final class NameConstants {
    public static final String DEFAULT_NAME = "<default>";
}
