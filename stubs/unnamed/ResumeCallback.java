/*
 * Minimal stand-in declaration for a decompiled library internal that the first-commit file
 * x9.java references.
 */
package unnamed;

public interface ResumeCallback {
}
