/*
 * Runs an Android foreground service that keeps one ongoing notification in a low-importance
 * channel and lets other code change its text and progress bar. onCreate creates the channel and
 * publishes the service through a volatile companion field, and onStartCommand puts the service in
 * the foreground with the idle text. showIdle and showProgress rebuild the notification and post
 * it under the same ID, which replaces the foreground one in place. Bound clients can also reach
 * the service through LocalBinder.
 */
package xyz.cytano.transfer.companion.server

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import xyz.cytano.transfer.companion.MainActivity
import xyz.cytano.transfer.companion.R

private const val NOTIFICATION_ID = 1
private const val CHANNEL_ID = "transfer369_transfer"
private const val IDLE_TEXT = "Server running — ready for transfers"

class TransferService : Service() {

    private val binder = LocalBinder()

    fun showIdle() = notify(buildNotification(IDLE_TEXT, null))

    fun showProgress(text: String, percent: Int) {
        // Percent is clamped before use, so 150 shows a full bar and -5 an empty one.
        notify(buildNotification(text, percent.coerceIn(0, 100)))
    }

    companion object {
        @Volatile
        var instance: TransferService? = null
            private set
    }

    inner class LocalBinder : Binder() {
        fun getService(): TransferService = this@TransferService
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, buildNotification(IDLE_TEXT, null))
        return START_STICKY
    }

    override fun onDestroy() {
        // The field is cleared only when it still points at this object, so a different instance
        // stored later is not erased.
        if (instance === this) instance = null
        super.onDestroy()
    }

    // --- Notification ---

    private fun buildNotification(text: String, progress: Int?): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pi = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val builder = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Transfer369")
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pi)

        // A null progress leaves the notification without a bar, as the idle notification does.
        if (progress != null) {
            builder.setProgress(100, progress, false)
        }

        return builder.build()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "File Transfer",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows when the file transfer server is running"
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    private fun notify(n: Notification) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, n)
    }
}
