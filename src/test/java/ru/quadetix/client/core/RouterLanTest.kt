/*
 * Checks how a LAN address maps to a router number, how a candidate router is picked from
 * interface addresses and routes, and how the router agent's report line is parsed.
 */
package ru.quadetix.client.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouterLanTest {
    @Test
    fun routerOf() {
        // 192.168.7.x and 192.168.199.x map to 7 and 199, and a prefix length is ignored.
        // 192.168.1.x, 192.168.200.x and other networks give null.
        assertEquals(7, RouterLan.routerOf("192.168.7.15/24"))
        assertEquals(199, RouterLan.routerOf("192.168.199.1"))
        listOf("192.168.1.5", "192.168.200.1", "10.0.7.1", "192.169.7.1", "x").forEach {
            assertNull(it, RouterLan.routerOf(it))
        }
    }

    @Test
    fun pickCandidateNeedsRealGateway() {
        val addrs = listOf("10.1.1.5/8", "192.168.3.20/24", "192.168.7.20/24")
        val routes = listOf(LanRoute("192.168.3.0/24", null), LanRoute("0.0.0.0/0", "192.168.7.1"))
        assertEquals(LanCandidate(7, "192.168.7.1", "wlan0"), RouterLan.pickCandidate("wlan0", addrs, routes))
        assertNull(RouterLan.pickCandidate("wlan0", addrs, listOf(LanRoute("0.0.0.0/0", "192.168.7.254"))))
    }

    @Test
    fun parseReport() {
        fun r(s: String, n: Int = 7) = RouterLan.parseReport(s.replace('\'', '"'), n)
        // Role and hostname are trimmed, and nulls become empty strings, with a trailing \r
        // tolerated. A wrong type, a router other than the expected one, or non-JSON give null.
        assertEquals(RouterReport(7, "ROUTER", "gw"), r("{'type':'report','router':7,'role':'ROUTER','hostname':' gw '}\r"))
        assertEquals(RouterReport(7, "", ""), r("{'type':'report','router':7,'role':null,'hostname':null}"))
        assertNull(r("{'type':'hello','router':7}"))
        assertNull(r("{'type':'report','router':7}", 8))
        assertNull(r("report"))
    }
}
