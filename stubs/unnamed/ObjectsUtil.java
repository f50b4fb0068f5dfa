/*
 * Minimal stand-in declaration for a library internal that the files
 * ClassKey.java and MaybeValue.java reference.
 */
package unnamed;

public final class ObjectsUtil {
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
