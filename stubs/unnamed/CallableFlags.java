/*
 * Minimal stand-in declaration for a library internal that the file
 * DescriptorBase.java references.
 */
package unnamed;

public final class CallableFlags {
    public boolean external;
    public boolean inline;
}
