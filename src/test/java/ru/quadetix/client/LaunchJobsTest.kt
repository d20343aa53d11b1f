/*
 * Robolectric tests of when the tunnel starts by itself: the boot broadcast, the window's
 * autoconnect, and the reaction to networks. Each test starts from Harness.enrolledApp with the
 * store's autostart and autoconnect set. It then drives BootReceiver, the MainActivity lifecycle
 * or ConnectivityManager shadow callbacks, and waits on controller status, tunnel state, the log
 * and the tunnel notification.
 */
package ru.quadetix.client

import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import ru.quadetix.client.boot.BootReceiver
import ru.quadetix.client.core.ClientState
import ru.quadetix.client.tunnel.TunnelState
import ru.quadetix.client.ui.MainActivity
import ru.quadetix.client.ui.StatusText
import stubs.RouterAgent

@RunWith(RobolectricTestRunner::class)
class LaunchJobsTest {
    /**
     * By default autostart is off and autoconnect is on. Both are written to the store before any
     * receiver or window reads them.
     */
    private fun enrolled(autostart: Boolean = false, autoconnect: Boolean = true) =
        Harness.enrolledApp().controller.also {
            it.store.autostart = autostart
            it.store.autoconnect = autoconnect
        }

    @Test
    fun bootConnectsOnlyWithAutostart() {
        val c = enrolled()
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        BootReceiver().onReceive(c.app, boot)
        // With autostart off, the boot broadcast must not even set the wanted flag.
        assertFalse(c.wanted.value)
        c.store.autostart = true
        BootReceiver().onReceive(c.app, boot)
        Harness.waitFor { c.status.value.state == ClientState.CONNECTED }
    }

    @Test
    fun windowAutoconnectsOnce() {
        val c = enrolled()
        val window = Robolectric.buildActivity(MainActivity::class.java).setup()
        Harness.waitFor { c.status.value.state == ClientState.CONNECTED }
        window.get().findViewById<android.view.View>(R.id.connectButton).performClick()
        Harness.waitFor { c.tunnel.state.value == TunnelState.Down }
        // A full stop and restart of the same window. The tap above cleared wanted, and
        // autoconnect must not set it again, so the log keeps exactly one autoconnect line.
        window.pause().stop().restart().start().resume()
        assertFalse(c.wanted.value)
        assertEquals(1, c.log.value.count { it.text == "автоподключение при запуске" })
    }

    /** Needs 192.168.2.1 on the loopback: run inside the namespace of src/build/test.sh. */
    @Test
    fun routerLanStandbyAndOtherVpn() = RouterAgent(2, "kitchen", host = "192.168.2.1", port = 5959).start().use {
        val c = enrolled(autoconnect = false)
        val cm = shadowOf(c.app.getSystemService(ConnectivityManager::class.java))
        // Registers a shadow network with a single transport type; callbacks are not told here,
        // and callers do that themselves.
        fun add(id: Int, transport: Int) = ShadowNetwork.newInstance(id).also {
            cm.addNetwork(it, null)
            cm.setNetworkCapabilities(it, NetworkCapabilities.Builder().addTransportType(transport).build())
        }
        fun wifi() = add(100, NetworkCapabilities.TRANSPORT_WIFI).also { net ->
            cm.setLinkProperties(net, LinkProperties().apply {
                interfaceName = "wlan0"
                addLinkAddress(LinkAddress("192.168.2.55/24"))
                addRoute(RouteInfo(InetAddress.getByName("192.168.2.1")))
            })
            cm.networkCallbacks.forEach { it.onAvailable(net) }
        }
        fun lose(net: android.net.Network) {
            cm.removeNetwork(net)
            cm.networkCallbacks.forEach { it.onLost(net) }
        }
        c.connect()
        Harness.waitFor { c.status.value.state == ClientState.CONNECTED }
        // Empties the notification queue, so the later check sees only what standby shows.
        Harness.notification() // what the connect showed
        var net = wifi()
        // Joining the router's LAN puts the client in STANDBY with the tunnel down, labelled by
        // the agent's name.
        Harness.waitFor { c.status.value.state == ClientState.STANDBY && c.tunnel.state.value == TunnelState.Down }
        val s = c.status.value
        assertEquals("kitchen", s.standby!!.label)
        assertEquals("kitchen · шлюз 192.168.2.1", StatusText.standbySub(c.app, s))
        assertEquals(StatusText.label(c.app, s), Harness.notification())
        assertTrue(c.log.value.none { it.source == "wg" && it.level == LogLevel.WARN })
        lose(net)
        Harness.waitFor { c.status.value.state == ClientState.CONNECTED }
        net = wifi()
        Harness.waitFor { c.status.value.state == ClientState.STANDBY }
        // A VPN transport is present when the Wi-Fi goes, so the client does not reconnect. It
        // ends DISCONNECTED, logs that manual connection is needed, and the service is stopped.
        add(101, NetworkCapabilities.TRANSPORT_VPN)
        lose(net)
        Harness.waitFor { c.status.value.state == ClientState.DISCONNECTED }
        assertTrue(c.log.value.any { it.text == "работает другой VPN — подключение вручную" })
        assertEquals(null, Harness.notification())
    }
}
