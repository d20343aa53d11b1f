/*
 * Robolectric tests of the tunnel's lifecycle through ClientController, with GoBackend served by
 * ShadowGoBackend. They cover connect and disconnect with traffic, latency and notification; a
 * drop versus a revoke; enrolment restored from the store on restart; the report after the tunnel
 * comes up; and an always-on start by the system. The store property opens a new ConfigStore on
 * each read, so it reflects what the controller has written.
 */
package ru.quadetix.client

import android.os.SystemClock
import com.wireguard.android.backend.GoBackend
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.quadetix.client.core.ClientState
import ru.quadetix.client.enroll.ClaimResult
import ru.quadetix.client.enroll.EnrollApi
import ru.quadetix.client.store.ConfigStore
import ru.quadetix.client.tunnel.TunnelState
import stubs.DashboardServer
import stubs.EnrollServer
import stubs.ShadowGoBackend
import stubs.Start

@RunWith(RobolectricTestRunner::class)
class TunnelJobsTest {
    private val store get() = ConfigStore(RuntimeEnvironment.getApplication())

    private fun ClientController.logged(text: String) = log.value.any { it.text == text }

    /** An enroll stand-in that holds this device's claim. */
    private fun claimed(): EnrollServer = EnrollServer(mapOf("CODE0001" to EnrollServer.Code())).start().also {
        assertTrue(EnrollApi(it.url, store.serial).claim("CODE0001") is ClaimResult.Ok)
    }

    @Test
    fun connectThenDisconnect() = DashboardServer(File("stubs/topology.json")).start().use { d ->
        val c = Harness.enrolledApp(dashboard = d.url).controller
        Harness.notification() // the hide at start-up
        c.connect()
        Harness.waitFor { c.status.value.state == ClientState.CONNECTED && c.latencyMs.value != null }
        val stats = c.tunnel.stats.value!!
        assertTrue(stats.lastHandshakeEpochMs > 0)
        // Both counters must grow past the first reading, so stats keep refreshing while
        // connected.
        Harness.waitFor { c.tunnel.stats.value!!.let { it.rxBytes > stats.rxBytes && it.txBytes > stats.txBytes } }
        assertEquals("Подключено", Harness.notification())
        c.disconnect()
        Harness.waitFor { c.status.value.state == ClientState.DISCONNECTED && c.tunnel.state.value == TunnelState.Down }
        // After disconnect, stats are null and the stopped service makes notification() return
        // null.
        assertEquals(null, c.tunnel.stats.value)
        assertNull(Harness.notification())
        assertTrue(c.log.value.none { it.source == "wg" && it.level == LogLevel.WARN })
    }

    @Test
    fun unaskedDropReconnectsButRevokeStops() {
        val c = Harness.enrolledApp().controller
        c.connect()
        Harness.waitFor { c.status.value.state == ClientState.CONNECTED }
        ShadowGoBackend.drop()
        Harness.waitFor { c.logged("туннель снят системой — переподключение") }
        val droppedAt = SystemClock.uptimeMillis()
        Harness.waitFor(20) { c.tunnel.state.value == TunnelState.Up }
        // The tunnel is Up again no sooner than 2900 ms after the drop was logged, so the
        // reconnect is delayed.
        assertTrue(SystemClock.uptimeMillis() - droppedAt >= 2_900)
        // A revoke, unlike a drop, leaves the client DISCONNECTED with a log line asking for
        // manual connection.
        ShadowGoBackend.revoke()
        Harness.waitFor { c.status.value.state == ClientState.DISCONNECTED }
        assertTrue(c.logged("VPN занят другим приложением или отключён в настройках системы — подключение вручную"))
    }

    @Test
    fun restartResumesTheStore() = claimed().use { enroll ->
        val config = EnrollServer.clientConfig(210)
        val c = Harness.enrolledApp(config = config).controller
        val enrolled = c.enroll.value as EnrollState.Enrolled
        assertEquals("10.0.0.210" to "127.0.0.1:51820", enrolled.config.addressText to enrolled.config.endpoint)

        // The private key in this config cannot be parsed. On restart the store falls back to
        // NONE, the enroll state to None, and a bindError is set.
        store.saveConfig("[Interface]\nPrivateKey = испорчен")
        val broken = Start.pointAt(enroll.url, "http://127.0.0.1:9").controller
        assertEquals(ConfigStore.State.NONE, store.state)
        assertEquals(EnrollState.None, broken.enroll.value)
        assertNotNull(broken.bindError.value)

        // The store is left waiting with 200 and role CLIENT. On restart the controller fetches
        // the config from the claimed server and ends ENROLLED.
        store.setWaiting(200, "CLIENT")
        val waiting = Start.pointAt(enroll.url, "http://127.0.0.1:9").controller
        Harness.waitFor { waiting.enroll.value is EnrollState.Enrolled }
        assertEquals(ConfigStore.State.ENROLLED, store.state)
    }

    @Test
    fun tunnelUpSendsTheReport() = claimed().use { enroll ->
        val c = Harness.enrolledApp(enroll.url).controller
        // Marked pending after start-up, so the report goes out when the tunnel comes up and the
        // flag clears once the server has it.
        store.reportPending = true
        assertTrue(enroll.reports.isEmpty())
        c.connect()
        Harness.waitFor { enroll.reports.isNotEmpty() }
        assertEquals(store.serial, enroll.reports.single().serial)
        Harness.waitFor { !store.reportPending }
    }

    @Test
    fun alwaysOnConnects() {
        val c = Harness.enrolledApp().controller
        // The system starts the service without the app's own intent.
        Robolectric.setupService(GoBackend.VpnService::class.java).onStartCommand(null, 0, 0)
        Harness.waitFor { c.status.value.state == ClientState.CONNECTED }
    }
}
