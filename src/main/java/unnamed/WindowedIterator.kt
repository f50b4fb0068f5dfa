/*
 * Turns an iterator into overlapping pairs using a two-slot ring buffer. Each element is written
 * after the current contents; once two are held, the pair is yielded and the oldest element is
 * removed.
 */
package unnamed

// Yields sliding windows of two elements; the same buffer instance is reused for every window.
suspend fun <T: Any> SequenceScope<List<T>>.emitWindows(source: Iterator<T>) {
    var window = RingBuffer<T>(arrayOfNulls<Any?>(2), 0)
    for(el in source) {
        val capacity = window.capacity
        val buffer = window.buffer
        if(window.size == capacity) error("ring buffer is full")
        buffer[(window.startIndex + window.size) % capacity] = el
        window.size = window.size + 1
        if(window.size == capacity) {
            if(window.size < 2) {
                // Grow the buffer, capped at the window size
                var newCapacity = capacity + (capacity shr 1) + 1
                if(newCapacity > 2) newCapacity = 2
                val newBuffer = if(window.startIndex == 0) buffer.copyOf(newCapacity) else window.toArray(arrayOfNulls<Any?>(newCapacity))
                window = RingBuffer(newBuffer, window.size)
                continue
            }
            // For a, b, c this yields [a, b] then [b, c]. A consumer must copy a window before
            // resuming, because removeFirst changes it.
            yield(window)
            window.removeFirst()
        }
    }
}
