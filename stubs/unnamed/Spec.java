/*
 * Minimal stand-in declaration for a decompiled library internal that the first-commit file
 * DefaultSpecBuilder.java references.
 */
package unnamed;

public final class Spec {
    public Spec(int kind, boolean flag, SpecValues values) {
    }
}
