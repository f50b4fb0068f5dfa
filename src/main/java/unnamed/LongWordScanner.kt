/*
 * Walks a CompactHashTable's control words, one byte per slot, and yields the value at index
 * word*8+slot for each slot whose byte is below 128.
 */
package unnamed

// Yields every value whose slot is marked as occupied in the packed control words.
internal suspend fun SequenceScope<Any?>.scanTable(table: CompactHashTable) {
    val values = table.values
    val words = table.words
    val last = words.size - 2
    if(last < 0) return

    var i = 0
    while(true) {
        var word = words[i]
        // Skip words in which no slot is occupied
        if((((word.inv() shl 7) and word) and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
            // The last word holds one slot fewer
            val wordCount = 8 - ((i - last).inv() ushr 31)
            var j = 0
            while(j < wordCount) {
                if(word and 255L < 128L)
                    yield(
                        values[(i shl 3) + j]
                    )
                word = (word shr 8)
                j++
            }
            if(wordCount != 8) return
        }

        if(i == last) return
        i++
    }
}
