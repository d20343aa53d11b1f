/*
 * Checks WgConfigParser: telling router configs from client ones, parsing a client config into
 * fields, rejecting malformed configs with messages that name the problem, and masking secrets.
 * base is a valid client config built from fixed keys.
 */
package ru.quadetix.client.core

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class WgConfigParserTest {
    /**
     * Thirty-two equal bytes, Base64-encoded, give a 44-character key string the parser accepts.
     */
    private fun key(b: Int) = Base64.getEncoder().encodeToString(ByteArray(32) { b.toByte() })
    private val base = """
        [Interface]
        PrivateKey = ${key(1)}
        Address = 10.0.0.201/32, fd00::2/128
        [Peer]
        PublicKey = ${key(2)}
        Endpoint = 127.0.0.1:51820
        AllowedIPs = 10.0.0.0/24, 192.168.0.0/16
        PersistentKeepalive = 25
    """.trimIndent()

    @Test
    fun detectKind() {
        // A ROUTER_NUM line under [Interface] marks a router config.
        assertEquals(ConfigKind.ROUTER, WgConfigParser.detectKind("[Interface]\nROUTER_NUM = 7"))
        assertEquals(ConfigKind.CLIENT, WgConfigParser.detectKind(base))
        assertEquals(ConfigKind.UNKNOWN, WgConfigParser.detectKind("hello"))
    }

    @Test
    fun parsesValidConfig() {
        // Adds a comment line, CRLF endings, an inline comment after [Peer], a lowercase key name
        // and extra AllowedIPs, all of which must still parse.
        val text = "# header\r\n" + base
            .replace("[Peer]", "[Peer] # server\npresharedkey = ${key(3)}")
            .replace("192.168.0.0/16", "192.168.0.0/16, 10.0.0.0/24, 0.0.0.0/0, ::/0")
            .replace("\n", "\r\n")
        val c = WgConfigParser.parse(text)
        assertEquals(key(1), c.privateKey)
        // The number is the last octet of the IPv4 Address, and the IPv6 entry is skipped.
        assertEquals(201, c.number)
        assertEquals("10.0.0.201", c.addressText)
        assertEquals(key(2), c.peerPublicKey)
        assertEquals(key(3), c.presharedKey)
        assertEquals("127.0.0.1:51820", c.endpoint)
        assertEquals(25, c.persistentKeepalive)
        assertEquals(4, c.allowedIps.size)
        assertEquals(listOf("10.0.0.0/24", "192.168.0.0/16"), c.tunnelRoutes().map { it.toString() })
    }

    @Test
    fun rejectsBrokenConfigs() {
        // This string is 44 Base64 characters whose last data character sets padding bits, so it
        // is non-canonical even though it has a key's length.
        val nonCanonical = "A".repeat(42) + "B="
        // Each pair is a broken config and a fragment its error message must contain, so the
        // wording of these messages is part of what the tests fix.
        listOf(
            base.replace(key(1), "notakey") to "PrivateKey",
            base.replace(key(2), nonCanonical) to "PublicKey",
            base.replace("[Peer]", "Address = 10.0.0.202/32\n[Peer]") to "больше одного IPv4",
            base.replace("10.0.0.201", "10.0.0.5") to "не клиентский",
            "$base\n[Peer]\nPublicKey = ${key(4)}" to "[Peer]",
            base.replace("Endpoint = 127.0.0.1:51820", "") to "нет Endpoint",
            base.replace("127.0.0.1:51820", "[fd00::1]:51820") to "Endpoint",
            base.replace("= 25", "= 65536") to "PersistentKeepalive",
            base.replace("10.0.0.0/24, 192.168.0.0/16", "0.0.0.0/0, 8.8.8.0/24") to "AllowedIPs",
            "MTU = 1420\n$base" to "вне секции",
            "$base\n[Foo]" to "неизвестная секция",
        ).forEach { (text, why) ->
            val e = assertThrows(WgConfigException::class.java) { WgConfigParser.parse(text) }
            assertTrue("${e.message} / $why", e.message!!.contains(why))
        }
    }

    @Test
    fun masksSecrets() {
        // Values of PrivateKey and presharedkey are replaced whatever the case or spacing around
        // =, and PublicKey is kept.
        assertEquals(
            "PrivateKey = (скрыто)\npresharedkey=(скрыто)\nPublicKey = pub",
            WgConfigParser.mask("PrivateKey = abc\npresharedkey=xyz\nPublicKey = pub"),
        )
    }
}
