/*
 * Pins down the IPv4 rules of the client core: strict dotted-quad parsing, prefix containment,
 * client numbers taken from WireGuard addresses, and which prefixes the client accepts.
 */
package ru.quadetix.client.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AddressingTest {
    private fun p(s: String) = Ipv4Prefix.parse(s)!!

    @Test
    fun parseEdgeCases() {
        assertEquals(0x0A000001L, parseIpv4("10.0.0.1"))
        assertEquals(0xFFFFFFFFL, parseIpv4("255.255.255.255"))
        // Rejected inputs are a sign, an octet over 255, three or five octets, an empty octet and
        // a leading zero such as "0010".
        listOf("+10.0.0.1", "256.0.0.1", "1.2.3", "1.2.3.4.5", "1..2.3", "0010.0.0.1").forEach {
            assertNull(it, parseIpv4(it))
        }
        listOf("10.0.0.0/33", "10.0.0.0/-1", "10.0.0.0/x", "10.0.0/8").forEach {
            assertNull(it, Ipv4Prefix.parse(it))
        }
        assertEquals("10.0.0.0/24", p(" 10.0.0.7/24 ").toString())
        assertEquals("10.0.0.7/32", p("10.0.0.7").toString())
    }

    @Test
    fun containsAndNesting() {
        val net = p("10.0.0.0/24")
        assertTrue(net.contains(parseIpv4("10.0.0.255")!!))
        assertFalse(net.contains(parseIpv4("10.0.1.0")!!))
        assertTrue(p("10.0.0.128/25") in net)
        assertFalse(p("10.0.0.0/23") in net)
        assertFalse(p("10.0.1.0/24") in net)
        assertTrue(net in p("0.0.0.0/0"))
    }

    @Test
    fun clientNumbers() {
        assertEquals(200, Addressing.clientNumberFromWgAddress("10.0.0.200/32"))
        assertEquals(254, Addressing.clientNumberFromWgAddress("10.0.0.254"))
        listOf("10.0.0.199", "10.0.0.255", "10.0.1.200", "11.0.0.200", "x").forEach {
            assertEquals(it, 0, Addressing.clientNumberFromWgAddress(it))
        }
    }

    @Test
    fun acceptedPrefixes() {
        listOf("192.168.5.0/24", "172.16.0.0/16", "10.0.0.0/24", "10.0.0.7/32").forEach {
            assertTrue(it, Addressing.isAcceptedPrefix(p(it)))
        }
        listOf("172.17.0.0/16", "10.0.0.0/16", "192.0.0.0/8", "0.0.0.0/0").forEach {
            assertFalse(it, Addressing.isAcceptedPrefix(p(it)))
        }
    }
}
