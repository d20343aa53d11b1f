package ru.quadetix.client

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import com.wireguard.android.backend.GoBackend
import ru.quadetix.client.boot.BootReceiver
import ru.quadetix.client.store.ConfigStore
import ru.quadetix.client.tunnel.TunnelManager
import ru.quadetix.client.tunnel.TunnelService
import ru.quadetix.client.widget.WidgetUpdater

/**
 * App-wide singletons: the [ClientController] and the home-screen [WidgetUpdater], both created
 * once in [onCreate].
 */
class App : Application() {
    lateinit var controller: ClientController
        private set
    lateinit var widgets: WidgetUpdater
        private set

    override fun onCreate() {
        super.onCreate()
        // Always use the dark theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        // Low importance keeps the tunnel notification silent. Re-creating a channel with an
        // existing id only updates its name, so repeating this on every launch keeps the user's
        // channel settings.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                TunnelService.CHANNEL,
                getString(R.string.notification_channel),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { setShowBadge(false) },
        )
        // Assigned before the always-on callback is registered, since that callback reads
        // controller and would throw UninitializedPropertyAccessException if it ran first.
        controller = ClientController(this, ConfigStore(this), TunnelManager(this))
        // Always-on VPN: the system calls back here to bring the tunnel up.
        GoBackend.setAlwaysOnCallback { controller.connectIfEnrolled("always-on VPN") }
        controller.start()
        // Enable or disable the boot receiver to match the user's autostart choice.
        BootReceiver.setEnabled(this, controller.autostart)
        // Created last, once the controller has started.
        widgets = WidgetUpdater(this, controller).also { it.start() }
    }

    companion object {
        /** User-Agent / handshake label. */
        const val USER_AGENT = "quadetix-android/${BuildConfig.VERSION_NAME}"

        /** The firmware string: client version + Android release. */
        fun firmware(): String = "android-client/${BuildConfig.VERSION_NAME} android/${Build.VERSION.RELEASE}"
    }
}
