/*
 * Its default spec ignores the flag and returns a fresh Spec of 2, false and SpecValues.DEFAULT on
 * every call.
 */
package unnamed;

public final class DefaultSpecBuilder extends SpecBuilderBase {

    public DefaultSpecBuilder(SpecSource source, Action action) {
        super(source, action);
    }

    @Override
    public final Spec getDefaultSpec(boolean flag) {
        return new Spec(2, false, SpecValues.DEFAULT);
    }
}
