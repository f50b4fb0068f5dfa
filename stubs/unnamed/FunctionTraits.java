/*
 * Minimal stand-in declaration for a library internal that the file
 * DescriptorBase.java references.
 */
package unnamed;

public interface FunctionTraits {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    boolean isSuspend();

    CallableOwner getOwner();

    CallerRef getCaller();

    boolean isBound();
}
