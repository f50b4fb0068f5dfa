/*
 * Minimal stand-in declaration for a decompiled library internal that the first-commit file
 * LongWordScanner.kt references.
 */
package unnamed

class CompactHashTable(val values: Array<Any?>, val words: LongArray)
