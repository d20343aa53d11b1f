/*
 * Checks LaunchPolicy, which answers at most one "connect" per instance. It also checks
 * StandbyHysteresis, which keeps standby on until two unconfirmed checks in a row.
 */
package ru.quadetix.client.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchRulesTest {
    private val yes = LaunchFacts(autostart = false, autoconnect = true, enrolled = true, tunnelDown = true)

    @Test
    fun launchDecidesOnce() {
        val p = LaunchPolicy()
        // A boot without autostart says no and leaves the decision to the window.
        assertFalse(p.shouldConnect(LaunchCause.BOOT, yes))
        // The first WINDOW call with every fact favourable says yes; a second call says no because
        // the decision is already spent.
        assertTrue(p.shouldConnect(LaunchCause.WINDOW, yes))
        assertFalse(p.shouldConnect(LaunchCause.WINDOW, yes))
        // A "no" spends the decision too, and so does the user's own choice.
        val q = LaunchPolicy()
        // A "no" given to an unenrolled app spends q, so a later boot with autostart on still gets
        // no.
        assertFalse(q.shouldConnect(LaunchCause.WINDOW, yes.copy(enrolled = false)))
        assertFalse(q.shouldConnect(LaunchCause.BOOT, yes.copy(autostart = true)))
        assertFalse(LaunchPolicy().apply { userDecided() }.shouldConnect(LaunchCause.WINDOW, yes))
        // Any single unfavourable fact (autoconnect off, tunnel already up, standby) makes a fresh
        // policy refuse.
        for (f in listOf(yes.copy(autoconnect = false), yes.copy(tunnelDown = false), yes.copy(standby = true))) {
            assertFalse(f.toString(), LaunchPolicy().shouldConnect(LaunchCause.WINDOW, f))
        }
    }

    @Test
    fun standbyEndsAfterTwoMisses() {
        val h = StandbyHysteresis()
        // A candidate alone does not start standby; it needs one confirmation.
        assertFalse(h.update(candidate = true, confirmed = false))
        assertTrue(h.update(candidate = true, confirmed = true))
        assertTrue(h.update(candidate = true, confirmed = false))
        assertEquals(1, h.failures)
        // A confirmation in between resets the miss count. The next single miss is tolerated, and
        // only a second consecutive miss ends standby.
        assertTrue(h.update(candidate = true, confirmed = true))
        assertTrue(h.update(candidate = true, confirmed = false))
        assertFalse(h.update(candidate = true, confirmed = false))
        assertTrue(h.update(candidate = true, confirmed = true))
        // Losing the candidate ends standby at once, without the two-miss grace.
        assertFalse(h.update(candidate = false, confirmed = false))
    }
}
