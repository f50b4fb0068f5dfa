/*
 * Minimal stand-in declaration for a library internal that the file
 * CollectingFlow.kt references.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.FlowCollector

class CollectorScope(collector: FlowCollector<Any?>, context: CoroutineContext) {
    fun releaseIntercepted() {}
}
