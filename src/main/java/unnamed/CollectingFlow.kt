/*
 * Emits values to a collector, either by iterating a source Iterable or by running a source
 * suspend block on a CollectorScope built from the collector and the current coroutine context.
 */
package unnamed

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CollectingFlow(
    val source: Any?,
    val mode: Int
) : Flow<Any?> {

    // Mode 0 emits every element of an Iterable; any other mode runs a builder block against a collector scope
    override suspend fun collect(collector: FlowCollector<Any?>) {
        if (mode == 0) {
            for (item in source as Iterable<*>) collector.emit(item)
        } else {
            val ctx = CollectorScope(collector, coroutineContext)
            // finally makes releaseIntercepted run even when the block throws or is cancelled.
            try {
                @Suppress("UNCHECKED_CAST")
                (source as (suspend CollectorScope.() -> Unit)).invoke(ctx)
            } finally {
                ctx.releaseIntercepted()
            }
        }
    }
}
