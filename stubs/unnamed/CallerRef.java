/*
 * Minimal stand-in declaration for a library internal that the file
 * DescriptorBase.java references.
 */
package unnamed;

public interface CallerRef {
}
