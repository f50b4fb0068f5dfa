/*
 * Minimal stand-in declaration for a library internal that the file
 * InsetsAnimationCallback.java references.
 */
package unnamed;

public final class InsetsSnapshot {
}
