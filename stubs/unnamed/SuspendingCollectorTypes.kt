/*
 * Minimal stand-in declarations for library internals that the file
 * SuspendingCollector.kt references.
 */
package unnamed

import kotlin.coroutines.cancellation.CancellationException

class CollectorHolder {
    var value: Any? = null
}

class AbortFlowException(val owner: Any) : CancellationException("Flow was aborted, no more elements needed")
