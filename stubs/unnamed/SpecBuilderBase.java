/*
 * Minimal stand-in declaration for a library internal that the file
 * DefaultSpecBuilder.java references.
 */
package unnamed;

public abstract class SpecBuilderBase {
    public SpecBuilderBase(SpecSource source, Action action) {
    }

    public abstract Spec getDefaultSpec(boolean flag);
}
