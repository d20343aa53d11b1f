/*
 * Robolectric tests of enrolment by code from the connection screen. Each test starts a local
 * EnrollServer with the given codes, points the app at it, opens MainActivity, types a code and
 * presses enroll. It then waits on controller state, log lines, the error text or what the server
 * recorded. A valid code must end CONNECTED and ENROLLED with a report under the device serial.
 * Server refusals, a router role or a router config must leave the app UNBOUND, and a short code
 * never reaches the server.
 */
package ru.quadetix.client

import android.view.View
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.quadetix.client.core.ClientState
import ru.quadetix.client.enroll.EnrollApi
import ru.quadetix.client.store.ConfigStore
import ru.quadetix.client.ui.MainActivity
import stubs.EnrollServer
import stubs.Start

@RunWith(RobolectricTestRunner::class)
class EnrollJobsTest {
    /**
     * Every server and socket a test opens is closed after it, so no port carries over into the
     * next test.
     */
    private val servers = ArrayList<AutoCloseable>()

    @After
    fun stop() = servers.forEach { it.close() }

    /** Stand-in with [codes], the app pointed at it, the window open. */
    private fun open(codes: Map<String, EnrollServer.Code>, delayMs: Long = 0): Pair<EnrollServer, MainActivity> {
        val enroll = EnrollServer(codes, delayMs).start().also { servers += it }
        // The dashboard goes to port 9 on loopback, where nothing is expected to answer.
        Start.pointAt(enroll.url, "http://127.0.0.1:9")
        return enroll to Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.type(code: String) {
        b.screenConnection.codeInput.setText(code)
        b.screenConnection.enrollButton.performClick()
    }

    private val MainActivity.error get() = b.screenConnection.bindErrorText

    @Test
    fun codeBringsConfigTunnelAndReport() {
        val (enroll, a) = open(mapOf("ABCD1234" to EnrollServer.Code()), delayMs = 300)
        val c = a.controller
        // The code is typed in lower case and still accepted, though the server's key is upper
        // case.
        a.type("abcd1234")
        Harness.waitFor(30) { c.status.value.state == ClientState.CONNECTED && enroll.reports.isNotEmpty() }
        val log = c.log.value.map { it.text }
        for (part in listOf("код принят", "конфиг получен", "туннель поднят")) {
            assertTrue(part, log.any { it.startsWith(part) })
        }
        assertEquals(c.serial, enroll.reports.first().serial)
        assertEquals(ConfigStore.State.ENROLLED, c.store.state)
    }

    @Test
    fun unknownOrSpentCodeShowsServerError() {
        val (enroll, a) = open(mapOf("SPENT001" to EnrollServer.Code()))
        // SPENT001 is claimed first under another serial, so the app's own claim meets a code that
        // is already used.
        EnrollApi(enroll.url, "000000000000").claim("SPENT001")
        for ((code, http) in listOf("NOCODE01" to "(HTTP 404)", "SPENT001" to "(HTTP 409)")) {
            a.type(code)
            Harness.waitFor { a.error.visibility == View.VISIBLE && a.error.text.endsWith(http) }
            assertEquals(ClientState.UNBOUND, a.controller.status.value.state)
        }
    }

    @Test
    fun routerCodeOrRouterConfigLeavesAppUnbound() {
        val (_, a) = open(
            mapOf("ROUTER01" to EnrollServer.Code(role = "ROUTER"), "RCONF001" to EnrollServer.Code(routerConfig = true)),
        )
        val store = a.controller.store
        for ((code, text) in listOf("ROUTER01" to "роли ROUTER", "RCONF001" to "конфиг роутера")) {
            a.type(code)
            Harness.waitFor { a.error.visibility == View.VISIBLE && a.error.text.contains(text) }
            assertEquals(ConfigStore.State.NONE, store.state)
            assertEquals(ClientState.UNBOUND, a.controller.status.value.state)
        }
    }

    @Test
    fun shortCodeStaysLocalAndEnrollWaitsForClaim() {
        val (enroll, a) = open(mapOf("ABCD1234" to EnrollServer.Code()))
        a.type("ABCD123")
        // Seven characters are rejected locally with code_error: the controller is never busy and
        // the server records no claim.
        assertEquals(a.getString(R.string.code_error), a.error.text.toString())
        assertEquals(View.VISIBLE, a.error.visibility)
        assertFalse(a.controller.busy.value)
        assertTrue(enroll.numbers.isEmpty())

        // A server that takes the connection but does not answer holds the claim.
        val silent = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).also { servers += it }
        a.controller.store.serverUrl = "http://127.0.0.1:${silent.localPort}"
        a.type("ABCD1234")
        val button = a.b.screenConnection.enrollButton
        Harness.waitFor { !button.isEnabled }
        assertEquals(a.getString(R.string.enrolling), button.text.toString())
        silent.close()
        // Closing the socket ends the pending request; within 20 s the button must be enabled
        // again and busy cleared.
        Harness.waitFor(20) { button.isEnabled }
        assertFalse(a.controller.busy.value)
    }
}
