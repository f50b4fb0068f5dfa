/*
 * Minimal stand-in declaration for a library internal that the file
 * WindowedIterator.kt references.
 */
package unnamed

// A fixed-capacity circular list over buffer; its elements are the size slots from startIndex on.
class RingBuffer<T>(val buffer: Array<Any?>, override var size: Int) : AbstractList<T>(), RandomAccess {
    val capacity: Int = buffer.size
    var startIndex: Int = 0

    @Suppress("UNCHECKED_CAST")
    override fun get(index: Int): T {
        if (index < 0 || index >= size) throw IndexOutOfBoundsException("index: $index, size: $size")
        return buffer[(startIndex + index) % capacity] as T
    }

    // Drops the oldest element, clearing its slot.
    fun removeFirst() {
        if (size == 0) throw NoSuchElementException("ring buffer is empty")
        buffer[startIndex] = null
        startIndex = (startIndex + 1) % capacity
        size--
    }

    // Copies the elements in order into array, or into a larger copy of it when it is too small.
    @Suppress("UNCHECKED_CAST")
    public override fun <E> toArray(array: Array<E>): Array<E> {
        val result: Array<E?> = if (array.size < size) array.copyOf(size) else array as Array<E?>
        for (i in 0 until size) result[i] = get(i) as E
        if (result.size > size) result[size] = null
        return result as Array<E>
    }
}
