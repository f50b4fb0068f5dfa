/*
 * Minimal stand-in declaration for a decompiled library internal that the first-commit file
 * InsetsAnimationCallback.java references.
 */
package unnamed;

public final class AnimationBounds {
}
