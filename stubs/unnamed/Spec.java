/*
 * Minimal stand-in declaration for a library internal that the file
 * DefaultSpecBuilder.java references.
 */
package unnamed;

public final class Spec {
    public Spec(int kind, boolean flag, SpecValues values) {
    }
}
