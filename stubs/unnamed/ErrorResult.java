/*
 * Minimal stand-in declaration for a decompiled library internal that the first-commit file
 * MaybeValue.java references.
 */
package unnamed;

public class ErrorResult {
}
