/*
 * Checks StateMachine.compute, which turns StatusFacts into a Status. Blocking facts are removed
 * one at a time to expose the priority order, and then the handshake thresholds are probed.
 */
package ru.quadetix.client.core

import org.junit.Assert.assertEquals
import org.junit.Test

class StateMachineTest {
    private val up = StatusFacts(
        enrolled = true, waiting = false, wanted = true, tunnelUp = true,
        tunnelUpForSec = 10, handshakeAgeSec = 5, error = null,
    )
    private val sb = StandbyInfo(7, "192.168.7.1", "wlan0", "gw7")
    private fun st(f: StatusFacts) = StateMachine.compute(f)

    @Test
    fun priorityOrder() {
        // Starting with every blocking fact set: WAITING beats not enrolled, which beats not
        // wanted, then standby, then an error. Only when none applies does the tunnel's own state
        // decide.
        var f = StatusFacts(false, true, false, false, 0, -1, "boom", sb)
        assertEquals(Status(ClientState.WAITING), st(f))
        f = f.copy(waiting = false)
        assertEquals(Status(ClientState.UNBOUND), st(f))
        f = f.copy(enrolled = true)
        assertEquals(Status(ClientState.DISCONNECTED), st(f))
        f = f.copy(wanted = true)
        assertEquals(Status(ClientState.STANDBY, standby = sb), st(f))
        f = f.copy(standby = null)
        assertEquals(Status(ClientState.ERROR, Fault.Tunnel("boom")), st(f))
        f = f.copy(error = null)
        assertEquals(Status(ClientState.CONNECTING), st(f))
    }

    @Test
    fun handshakeRules() {
        // A handshake 179 s old still counts as connected; at 180 s it becomes a Silent fault
        // carrying that age.
        assertEquals(ClientState.CONNECTED, st(up.copy(handshakeAgeSec = 179)).state)
        assertEquals(Status(ClientState.ERROR, Fault.Silent(180)), st(up.copy(handshakeAgeSec = 180)))
        // With no handshake yet (-1), the tunnel stays CONNECTING for its first 179 s and turns
        // into Silent(-1) from 180 s.
        assertEquals(
            Status(ClientState.ERROR, Fault.Silent(-1)),
            st(up.copy(handshakeAgeSec = -1, tunnelUpForSec = 180)),
        )
        assertEquals(Status(ClientState.CONNECTING), st(up.copy(handshakeAgeSec = -1, tunnelUpForSec = 179)))
        // Standby outranks a stale handshake.
        assertEquals(ClientState.STANDBY, st(up.copy(handshakeAgeSec = 500, standby = sb)).state)
    }
}
