/*
 * Plain JVM tests of three helpers behind the network map. MapLayout keeps node positions while
 * the nodes and links stay the same, and clamps drags to its box. TrafficMeter turns cumulative
 * counters into rates and a time series. LinkMemory keeps vanished links fading for a while.
 * Snapshots hold routers numbered num, with subnet 192.168.num.0/24 and VPN address 10.0.0.num.
 */
package ru.quadetix.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.quadetix.client.core.LinkMemory
import ru.quadetix.client.core.MapLayout
import ru.quadetix.client.core.MapLayout.Companion.BOX
import ru.quadetix.client.core.MapNode
import ru.quadetix.client.core.NetworkSnapshot
import ru.quadetix.client.core.RadioLink
import ru.quadetix.client.core.RouterNode
import ru.quadetix.client.core.TrafficMeter

/** Plain-JVM rules under the map: layout, traffic window, fading links. */
class MapRulesTest {
    private fun router(num: Int, online: Boolean = true) =
        RouterNode(num, "ROUTER", "r$num", "192.168.$num.0/24", "10.0.0.$num", online, 5, true, null)

    private fun snap(nums: List<Int>, links: List<RadioLink>, online: Boolean = true) =
        NetworkSnapshot(0, true, nums.map { router(it, online) }, emptyList(), links, false)

    @Test
    fun layoutKeepsPositionsUntilTopologyChanges() {
        val l = MapLayout()
        val link = RadioLink(2, 3, 96, 4.0, true)
        val nodes = l.build(snap(listOf(2, 3, 5), listOf(link)), "10.0.0.200")
        // Each router gives a node r<num>, alongside a vps node and the client node keyed
        // c:<address>, which is flagged as self.
        assertEquals(setOf("vps", "r2", "r3", "r5", "c:10.0.0.200"), nodes.map { it.id }.toSet())
        assertTrue(nodes.single { it.kind == MapNode.Kind.CLIENT }.isSelf)

        l.moveTo("r2", 0.3, -0.2)
        val r3 = l.position("r3")
        // Other data, same topology: nothing moves.
        val again = l.build(snap(listOf(2, 3, 5), listOf(link), online = false), "10.0.0.200")
        assertEquals(0.3 to -0.2, l.position("r2"))
        assertEquals(r3, l.position("r3"))
        assertEquals(0.3, again.single { it.id == "r2" }.x, 0.0)

        // A settle step with r2 pinned moves the rest, not r2.
        l.step(MapLayout.SETTLE_ITERATIONS, MapLayout.SETTLE_TEMP, pinned = "r2")
        assertEquals(0.3 to -0.2, l.position("r2"))
        assertNotEquals(r3, l.position("r3"))

        // A router gone: the layout runs again and forgets it.
        l.build(snap(listOf(2, 3), listOf(link)), "10.0.0.200")
        assertNotEquals(0.3 to -0.2, l.position("r2"))
        assertNull(l.position("r5"))

        l.moveTo("r3", 5.0, -9.0)
        // moveTo clamps each coordinate to ±BOX, so 5.0 becomes BOX and -9.0 becomes -BOX.
        assertEquals(BOX to -BOX, l.position("r3"))
    }

    @Test
    fun trafficMeterRatesAndSeries() {
        val m = TrafficMeter()
        m.observe(0, 0, 10_000)
        assertTrue(m.isEmpty)
        m.observe(4_000, 2_000, 12_000)
        // 4000 bytes received over 12000 − 10000 = 2000 ms gives 2000 bytes per second; 2000 bytes
        // sent gives 1000.
        assertEquals(2_000.0, m.rateRx(), 1e-6)
        assertEquals(1_000.0, m.rateTx(), 1e-6)
        m.observe(5_000, 2_000, 12_000)              // not newer: ignored
        assertEquals(2_000.0, m.rateRx(), 1e-6)

        // Counters going back (a new tunnel) start the window again.
        m.observe(100, 100, 13_000)
        assertTrue(m.isEmpty)
        assertEquals(0.0, m.rateRx(), 0.0)
        // 1000 bytes over the 1000 ms since the reset reading at 13000 gives 1000/s; 500 bytes
        // sent gives 500/s.
        m.observe(1_100, 600, 14_000)
        assertEquals(1_000.0, m.rateRx(), 1e-6)
        assertEquals(500.0, m.rateTx(), 1e-6)

        // Three buckets of 1000 ms ending at 14000. Only the last holds a rate; the earlier ones
        // are NaN, meaning no data.
        val (rx, tx) = m.series(14_000, 3, 1_000)
        assertTrue(rx[0].isNaN() && rx[1].isNaN() && tx[1].isNaN())
        assertEquals(1_000f, rx[2])
        assertEquals(500f, tx[2])
    }

    @Test
    fun lostLinkFadesThenGoes() {
        val m = LinkMemory()
        val a = RadioLink(2, 3, 96, 4.0, true)
        val b = RadioLink(3, 5, 256, 18.0, false)
        fun feed(vararg links: RadioLink, now: Long) =
            m.update(links.associate { it.key to ("r${it.from}" to "r${it.to}") }, now)

        feed(a, b, now = 0)
        assertTrue(m.lost(0).isEmpty())
        feed(b, now = 1_000)
        feed(b, now = 2_000)
        val lost = m.lost(2_000).single()
        assertEquals(LinkMemory.Lost(a.key, "r2", "r3", 1_000), lost)
        // The link was lost at 1000. Its alpha is 0.5 at that moment and 0.3 halfway through
        // DEFAULT_TTL_MS.
        assertEquals(0.5f, m.alpha(lost, 1_000), 1e-6f)
        assertEquals(0.3f, m.alpha(lost, 1_000 + LinkMemory.DEFAULT_TTL_MS / 2), 1e-6f)
        // A lost link is still listed at exactly its lost time + TTL and gone one millisecond
        // later, so the bound is inclusive.
        assertEquals(1, m.lost(1_000 + LinkMemory.DEFAULT_TTL_MS).size)
        assertTrue(m.lost(1_001 + LinkMemory.DEFAULT_TTL_MS).isEmpty())

        // A link that comes back is no longer lost.
        feed(a, b, now = 3_000)
        assertTrue(m.lost(3_000).isEmpty())
    }
}
