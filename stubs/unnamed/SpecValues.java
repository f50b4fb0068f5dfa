/*
 * Minimal stand-in declaration for a decompiled library internal that the first-commit file
 * DefaultSpecBuilder.java references.
 */
package unnamed;

public final class SpecValues {
    public static final SpecValues DEFAULT = new SpecValues();
}
