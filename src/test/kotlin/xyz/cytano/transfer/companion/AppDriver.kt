package xyz.cytano.transfer.companion

import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowEnvironment
import unnamed.TransferViewModel
import xyz.cytano.transfer.companion.server.TransferService
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/**
 * Plays the phone's host for the app inside Robolectric: shared storage at /storage/emulated/0 as on
 * a phone, MainActivity from the manifest, TransferService created and destroyed when the app starts
 * and stops it, and the main looper run in step with real time, since the server works on threads
 * of its own. Taps go to the screen's controls by their label, as compose ui-test's performClick.
 */
@OptIn(ExperimentalComposeUiApi::class)
class AppDriver(storageGranted: Boolean = true) {
    val app = RuntimeEnvironment.getApplication() as Transfer369App
    val activity: MainActivity
    private var service: ServiceController<TransferService>? = null

    init {
        // Frames come as the looper's clock moves on, not at once: the start button's pulse never ends.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        STORAGE.mkdirs()
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath())
        ShadowEnvironment.addExternalDir("emulated")
        if (!storageGranted) {
            shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED,
            )
        }
        // androidx keeps the first Application in a static factory; each test here has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        resetComposeDispatcher()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    /** The activity's view model, the one its screen shows. */
    val vm: TransferViewModel get() = ViewModelProvider(activity)[TransferViewModel::class.java]

    /**
     * Robolectric empties the main looper and the Choreographer between tests, but Compose's static
     * UI dispatcher still holds the frame and the tasks it scheduled in the test before, and waits
     * for them forever.
     */
    private fun resetComposeDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        field("scheduledFrameDispatch").setBoolean(dispatcher, false)
        field("scheduledTrampolineDispatch").setBoolean(dispatcher, false)
        (field("toRunOnFrame").get(dispatcher) as MutableList<*>).clear()
        (field("toRunTrampolined").get(dispatcher) as MutableCollection<*>).clear()
    }

    /** Runs the main looper for [ms] of its clock, starting or stopping the service as asked. */
    fun idle(ms: Long = 20) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        val shadowApp = shadowOf(app)
        shadowApp.nextStartedService?.let { startService(it) }
        if (shadowApp.nextStoppedService != null) {
            service?.destroy()
            service = null
        }
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric draws no frames by itself, and Compose lays out new content when it draws.
        findRoot(activity.window.decorView)?.measureAndLayoutForTest()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun startService(intent: Intent) {
        if (intent.component?.className != TransferService::class.java.name) return
        val controller = service ?: Robolectric.buildService(TransferService::class.java, intent).create()
        controller.withIntent(intent).startCommand(0, 1)
        service = controller
    }

    val serviceRunning: Boolean get() = service != null

    /** Lets real time pass while the looper runs, until [done] holds; fails after [seconds]. */
    fun awaitUntil(what: String, seconds: Long = 15, done: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000
        while (!done()) {
            check(System.nanoTime() < end) { "timed out waiting for $what; screen: ${texts()}" }
            Thread.sleep(10)
            idle(10)
        }
    }

    fun awaitText(text: String, seconds: Long = 15) = awaitUntil("\"$text\"", seconds) { text in texts() }

    private fun root(): ViewRootForTest = findRoot(activity.window.decorView) ?: error("no Compose root")

    private fun findRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun nodes(): List<SemanticsNode> = root().semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)

    private fun labels(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The texts on screen, in layout order. */
    fun texts(): List<String> = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() }

    /** Taps the control that shows [label], as a finger would. */
    fun tap(label: String) {
        val node = nodes().firstOrNull { label in labels(it) && SemanticsActions.OnClick in it.config }
            ?: error("no control labelled '$label' on screen: ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** The text of the service's notification, if one is posted. */
    fun notificationText(): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .lastOrNull()?.extras?.getCharSequence("android.text")?.toString()

    /** Draws the screen into [file] as a PNG. */
    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Pairs [mac] by PIN through the routes, as the phone's user approves it on the screen. */
    fun pair(mac: TestClient) {
        val pin = mac.post("/api/v2/pair-request", mac.deviceJson()).json().getString("pin")
        val confirm = mac.postAsync("/api/v2/pair-confirm", mac.deviceJson(""","pin":"$pin""""))
        awaitText("Approve")
        tap("Approve")
        check(confirm.get().statusCode() == 200) { "pairing failed: ${confirm.get().text()}" }
    }

    /** Stops what a test left running: the server's port and the multicast socket outlive the test. */
    fun finish() {
        app.multicastService.stop()
        app.fileServer?.stop()
    }

    /** Starts the server from the screen and waits until it runs. */
    fun startServer() {
        tap("Start")
        awaitText("Stop")
    }

    companion object {
        /** The phone's shared storage, as Environment reports it on a phone. */
        val STORAGE = File("/storage/emulated/0")
    }
}
