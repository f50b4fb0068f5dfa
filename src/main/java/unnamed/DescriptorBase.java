/*
 * Derives callable traits from two abstract sources: getFlags supplies external and inline, and
 * getTypeInfo supplies the owner and the bound state.
 */
package unnamed;

public abstract class DescriptorBase extends CallableBase implements FunctionTraits {
    public abstract CallableFlags getFlags();

    public abstract TypeInfo getTypeInfo();

    @Override
    public final boolean isExternal() {
        return getFlags().external;
    }

    @Override
    public final boolean isInfix() {
        // Always false here, as with isOperator and isSuspend. getFlags is still called first, so
        // the subclass implementation runs anyway.
        getFlags();
        return false;
    }

    @Override
    public final boolean isInline() {
        return getFlags().inline;
    }

    @Override
    public final boolean isOperator() {
        getFlags();
        return false;
    }

    @Override
    public final boolean isSuspend() {
        getFlags();
        return false;
    }

    @Override
    public final CallableOwner getOwner() {
        return getTypeInfo().owner;
    }

    @Override
    public final CallerRef getCaller() {
        // Always null; this base produces no caller.
        return null;
    }

    @Override
    public final boolean isBound() {
        return getTypeInfo().isBound();
    }
}
