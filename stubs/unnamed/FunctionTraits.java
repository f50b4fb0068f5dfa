/*
 * Minimal stand-in declaration for a decompiled library internal that the first-commit file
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
