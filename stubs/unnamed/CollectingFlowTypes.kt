/*
 * Minimal stand-in declarations for library internals that the file
 * CollectingFlow.kt references.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

interface FlowSource {
    suspend fun collect(collector: FlowCollector2)
}

interface FlowCollector2 {
    suspend fun emit(value: Any?)
}

class CollectorScope(collector: FlowCollector2, context: CoroutineContext) {
    fun releaseIntercepted() {}
}
