/*
 * Minimal stand-in declaration for a library internal that the file
 * DefaultSpecBuilder.java references.
 */
package unnamed;

public interface SpecSource {
}
