/*
 * A foreground service whose only job is an ongoing, silent notification showing one status line;
 * it accepts no binding and does no tunnel work. Each call to show starts the service with new
 * text, and each onStartCommand rebuilds the notification and calls startForeground with the same
 * ID, so the existing notification is updated in place. hide stops the service, and onDestroy
 * removes the notification.
 */
package ru.quadetix.client.tunnel

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import ru.quadetix.client.R
import ru.quadetix.client.ui.MainActivity

/** Служба переднего плана: держит уведомление туннеля со строкой статуса. */
class TunnelService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Tapping the notification opens MainActivity; the PendingIntent is immutable, as recent
        // Android versions require an explicit mutability flag.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(intent?.getStringExtra(EXTRA_TEXT).orEmpty())
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(open)
            .build()
        startForeground(ID, notification)
        // If the process is killed, the system does not recreate the service, so a notification
        // without text is not brought back on its own.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val ID = 1
        const val CHANNEL = "tunnel"
        private const val EXTRA_TEXT = "text"

        /** Показать (или обновить) уведомление с текстом [text]. */
        fun show(context: Context, text: String) {
            // Android expects a service started this way to call startForeground soon after, and
            // onStartCommand does so on every start.
            ContextCompat.startForegroundService(
                context, Intent(context, TunnelService::class.java).putExtra(EXTRA_TEXT, text),
            )
        }

        /** Убрать уведомление. */
        fun hide(context: Context) {
            context.stopService(Intent(context, TunnelService::class.java))
        }
    }
}
