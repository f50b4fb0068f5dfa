/*
 * Minimal stand-in declaration for a library internal that the file
 * MaybeValue.java references.
 */
package unnamed;

public class FailedMarker {
}
