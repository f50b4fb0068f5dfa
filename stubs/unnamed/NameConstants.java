/*
 * Minimal stand-in declaration for a library internal that the file
 * ClassKey.java references.
 */
package unnamed;

public final class NameConstants {
    public static final String DEFAULT_NAME = "<default>";
}
