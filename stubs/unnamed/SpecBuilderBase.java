/*
 * Minimal stand-in declaration for a decompiled library internal that the first-commit file
 * DefaultSpecBuilder.java references.
 */
package unnamed;

public abstract class SpecBuilderBase {
    public SpecBuilderBase(SpecSource source, Action action) {
    }

    public abstract Spec getDefaultSpec(boolean flag);
}
