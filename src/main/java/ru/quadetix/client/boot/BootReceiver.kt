/*
 * Starts a tunnel session in the background after the device finishes booting, without opening a
 * window. onReceive filters the broadcast, lets the app's controller approve a BOOT launch, then
 * connects with a VPN-permission check supplied as a lambda. setEnabled turns the receiver on or
 * off.
 */
package ru.quadetix.client.boot

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import ru.quadetix.client.App
import ru.quadetix.client.core.LaunchCause

/** Запуск сессии после загрузки устройства, без окна. */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val controller = (context.applicationContext as? App)?.controller ?: return
        // A false result from takeLaunch ends boot handling here.
        if (!controller.takeLaunch(LaunchCause.BOOT)) return
        controller.connectInBackground { vpnPermitted(context) }
    }

    /** true, только если разрешение на VPN уже выдано. */
    private fun vpnPermitted(context: Context): Boolean = try {
        // prepare returns null only when VPN consent was already granted. Otherwise it returns a
        // consent dialog intent.
        VpnService.prepare(context) == null
    } catch (_: Exception) {
        // An exception from prepare counts as not permitted.
        false
    }

    companion object {
        /** Включает или отключает компонент; лишний раз состояние не трогает. */
        fun setEnabled(context: Context, on: Boolean) {
            val pm = context.packageManager
            val cn = ComponentName(context, BootReceiver::class.java)
            val current = pm.getComponentEnabledSetting(cn) ==
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            // A component in its default state does not read as enabled, so disabling it returns
            // here without writing.
            if (current == on) return
            pm.setComponentEnabledSetting(
                cn,
                if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
        }
    }
}
