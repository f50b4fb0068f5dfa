/*
 * Packs several suspend bodies into one function object: the kind set at construction picks the
 * body, and the captured values are cast to what that body needs. Kinds 0, 1 and 4 forward the
 * call parameter, kind 2 sends to a channel and kind 3 counts down. Every other kind downloads a
 * release and passes the file to finishInstall, which writes each step into the controller's state
 * flow.
 */
package unnamed

import androidx.compose.runtime.MutableIntState
import java.io.File
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

@Suppress("UNCHECKED_CAST")
class MultiCaseSuspendLambda : suspend (Any?) -> Any? {
    /**
     * Selects the body that invoke runs; any value outside 0 to 4, negative ones included, selects
     * the update download path.
     */
    private val kind: Int
    private val argument: Any?
    private val captured: Any?

    constructor(argument: Any?, captured: Any?, kind: Int) {
        this.kind = kind
        this.argument = argument
        this.captured = captured
    }

    private fun finishInstall(
        controller: UpdateController,
        state: MutableStateFlow<UpdateState>,
        file: File,
        type: UpdateCheckType,
    ): Any {
        try {
            val fromSig = controller.context.signatureOf(file.absolutePath)
            // a signature that can't be read or doesn't match the expected digest blocks the install
            if (fromSig == null ||
                !fromSig.equals("31401c87ccc902aed2aedd8816f0d4544317cb085178b620940c786060ca4a97", ignoreCase = true)
            ) {
                file.delete()
                state.value =
                    UpdateState.UpdateError(
                        "This update isn't signed by Acme Labs — refusing to install.",
                        type,
                    )
                return Unit
            }
            // The installed state is published before the installer is called; if installFile
            // throws, the catch below replaces it with an UpdateError.
            state.value = UpdateState.UpdateInstalled
            controller.installer.installFile(file, UpdateControllerAction(controller, 9))
        } catch (t: Throwable) {
            val msg = t.message ?: "update failed"
            state.value = UpdateState.UpdateError(msg, type)
        }
        return Unit
    }

    @OptIn(InternalCoroutinesApi::class)
    override suspend operator fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> (captured as oa).d(p1 as el0)
            1 -> (captured as pa).h(p1 as FlowCollector<Any?>)
            2 -> {
                val channel = captured as SendChannel<Unit>
                // A failed send is caught rather than rethrown and comes back as a closed result
                // carrying the cause; a good send returns a success result instead of Unit.
                val outcome = runCatching { channel.send(Unit) }
                return if (outcome.isFailure) {
                    ChannelResult.closed<Unit>(outcome.exceptionOrNull())
                } else {
                    ChannelResult.success(Unit)
                }
            }
            3 -> {
                // counts the state down from 20, one step per second, then runs the callback
                val state = captured as MutableIntState
                state.intValue = 20
                while (state.intValue > 0) {
                    // With the start value of 20 and a one-second delay per step, the callback
                    // runs about 20 seconds after invoke starts.
                    delay(1000L)
                    state.intValue = state.intValue - 1
                }
                (argument as () -> Unit)()
            }
            4 -> (captured as FlowCollector<Any?>).emit(p1)
            else -> {
                val release = captured as UpdateResult
                val controller = argument as UpdateController
                val state = controller.state
                val type = UpdateCheckType.UPDATE
                // Progress starts at 0.0, so observers see Downloading before the background work
                // begins; a failure returns early, so finishInstall only ever runs with a file.
                val file = try {
                    state.value = UpdateState.Downloading(release, 0.0f)
                    withContext(hm.d, BackgroundTaskLambda(controller, release, null, 2)) as File
                } catch (t: Throwable) {
                    state.value = UpdateState.UpdateError(t.message ?: "update failed", type)
                    return Unit
                }
                finishInstall(controller, state, file, type)
            }
        }
        return Unit
    }

    constructor(captured: Any?, kind: Int) {
        this.kind = kind
        this.argument = null
        this.captured = captured
    }
}
