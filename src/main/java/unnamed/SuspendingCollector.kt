/*
 * Wraps a suspending predicate as a flow collector. Callers catch AbortFlowException and then read
 * the match from holder.
 */
package unnamed
import kotlinx.coroutines.flow.FlowCollector

class SuspendingCollector(
    val block: suspend (Any?) -> Boolean,
    val holder: CollectorHolder,
    val kind: Int,
) : FlowCollector<Any?> {

    // Stores the first value that matches and aborts the collection.
    override suspend fun emit(value: Any?) {
        if (block(value)) {
            holder.value = value
            throw AbortFlowException(this)
        }
    }
}
