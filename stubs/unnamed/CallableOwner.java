/*
 * Minimal stand-in declaration for a decompiled library internal that the first-commit file
 * DescriptorBase.java references.
 */
package unnamed;

public interface CallableOwner {
}
