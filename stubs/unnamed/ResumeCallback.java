/*
 * Minimal stand-in declaration for a library internal that the file
 * x9.java references.
 */
package unnamed;

public interface ResumeCallback {
}
