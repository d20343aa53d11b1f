/*
 * Checks that probe asks the router agent on the candidate's gateway at AGENT_PORT and returns its
 * report only when the router number matches.
 */
package ru.quadetix.client.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNetwork
import ru.quadetix.client.core.LanCandidate
import ru.quadetix.client.core.RouterLan
import ru.quadetix.client.core.RouterReport
import stubs.RouterAgent

@RunWith(RobolectricTestRunner::class)
class RouterLanDetectorTest {
    @Test
    fun probeAsksTheAgent() {
        val d = RouterLanDetector(null)
        val net = ShadowNetwork.newInstance(1)
        fun probe(n: Int) = d.probe(net, LanCandidate(n, "127.0.0.1", "wlan0"))
        // With no agent listening, probe returns null instead of throwing.
        assertNull(probe(7))
        RouterAgent(7, "gw7", port = RouterLan.AGENT_PORT).start().use {
            assertEquals(RouterReport(7, "ROUTER", "gw7"), probe(7))
            // An agent answering as router 7 does not satisfy a probe for 8.
            assertNull(probe(8))
        }
    }
}
