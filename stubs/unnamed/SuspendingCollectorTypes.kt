/*
 * Minimal stand-in declarations for decompiled library internals that the first-commit file
 * SuspendingCollector.kt references.
 */
package unnamed

import kotlin.coroutines.cancellation.CancellationException

class CollectorHolder {
    var value: Any? = null
}

class AbortFlowException(val owner: Any) : CancellationException("Flow was aborted, no more elements needed")
