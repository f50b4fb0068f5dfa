/*
 * Minimal stand-in declaration for a library internal that the file
 * CancellableContinuation.java references.
 */
package unnamed;

public interface ResumeCallback {
}
