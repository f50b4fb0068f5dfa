/*
 * Minimal stand-in declaration for a library internal that the file
 * LongWordScanner.kt references.
 */
package unnamed

class CompactHashTable(val values: Array<Any?>, val words: LongArray)
