/*
 * Minimal stand-in declaration for a library internal that the file
 * DefaultSpecBuilder.java references.
 */
package unnamed;

public final class SpecValues {
    public static final SpecValues DEFAULT = new SpecValues();
}
