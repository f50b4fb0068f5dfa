/*
 * Wraps one value that may be a FailedMarker. It compares and hashes by that value and prints
 * error results as themselves.
 */
package unnamed;

public final class MaybeValue {
    /**
     * A single shared failure marker; valueOrNull recognises any FailedMarker by instanceof, not
     * just this instance.
     */
    public static final FailedMarker NULL = new FailedMarker();
    public final Object value;

    public MaybeValue(Object value) {
        this.value = value;
    }

    // Returns the held value, or null when it is the failure marker.
    public static final Object valueOrNull(Object obj) {
        if (!(obj instanceof FailedMarker)) {
            return obj;
        }
        return null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof MaybeValue) {
            Object obj2 = ((MaybeValue) obj).value;
            if (ObjectsUtil.equal(this.value, obj2)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        Object obj = this.value;
        // A null value hashes to 0.
        if (obj == null) {
            return 0;
        }
        return obj.hashCode();
    }

    @Override
    public final String toString() {
        Object obj = this.value;
        // An ErrorResult is printed by its own toString; anything else is printed as Value(...),
        // so 5 prints Value(5).
        if (obj instanceof ErrorResult) {
            return obj.toString();
        }
        StringBuilder sb = new StringBuilder("Value(");
        sb.append(obj);
        sb.append(")");
        return sb.toString();
    }
}
