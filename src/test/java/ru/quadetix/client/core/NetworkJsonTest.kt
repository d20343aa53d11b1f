/*
 * Checks parsing of the dashboard's network and boards JSON into a snapshot, and the router level
 * derived from it. The net helper swaps single quotes for double ones so the fixtures can be
 * written inside Kotlin strings.
 */
package ru.quadetix.client.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkJsonTest {
    private fun net(s: String) = NetworkJson.parseNetwork(s.replace('\'', '"'))

    @Test
    fun parseNetwork() {
        val s = net(
            """{'time':9,'routers':[{'num':5,'handshake_ago':150},{'num':3,'handshake_ago':20.7},
            {'num':2,'online':true},{'num':1},{'num':200},{'hostname':'x'}],
            'clients':[{'name':'','wg_ip':'10.0.0.201','handshake_ago':5}],
            'links':[{'from':'r3','to':'router:5','metric':7,'hop_cost':9},{'from':3,'to':2,'hop_cost':4},
            {'from':3,'to':9},{'from':3,'to':3},{'from':'r1','to':3},{'from':'x','to':3}]}""",
        )
        // Routers come back sorted by num. Routers 1 and 200 and the entry without num are
        // dropped, leaving 2, 3 and 5.
        assertEquals(listOf(2, 3, 5), s.routers.map { it.num })
        // Router 2 is flagged online, and router 3 counts as online from a 20.7 s handshake while
        // 5 at 150 s does not. Fractional ages are truncated, so 20.7 becomes 20.
        assertEquals(listOf(true, true, false), s.routers.map { it.online })
        assertEquals(20L, s.router(3)!!.handshakeAgo)
        // Link ends may be numbers, "r3" or "router:5". metric wins over hop_cost and hop_cost
        // fills in when metric is absent (7 and 4). The links to 9, to itself, from r1 and from
        // "x" are all dropped.
        assertEquals(listOf(Triple(3, 5, 7), Triple(3, 2, 4)), s.links.map { Triple(it.from, it.to, it.metric) })
        // A client with an empty name takes its wg_ip as its name.
        assertEquals(ClientNode("10.0.0.201", "10.0.0.201", true, 5), s.clients.single())
        assertEquals(false, s.partial)
    }

    @Test
    fun parseBoards() {
        // The boards answer gives a partial snapshot whose links are ignored even when present.
        val s = NetworkJson.parseBoards("""{"time":5,"boards":[{"num":4,"online":true}],"links":[{"from":4,"to":5}]}""")
        assertEquals(listOf(4), s.routers.map { it.num })
        assertTrue(s.partial && s.links.isEmpty())
    }

    @Test
    fun fatalErrors() {
        // Each throws NetworkJsonException: HTML, and either endpoint's JSON lacking its own list
        // key.
        listOf<() -> Unit>(
            { NetworkJson.parseNetwork("<html>") },
            { NetworkJson.parseNetwork("""{"boards":[]}""") },
            { NetworkJson.parseBoards("""{"routers":[]}""") },
        ).forEach { assertThrows(NetworkJsonException::class.java, it) }
    }

    @Test
    fun routerLevel() {
        val s = net(
            """{'routers':[{'num':2,'online':true},{'num':3,'online':true},{'num':4},{'num':5}],
            'links':[{'from':2,'to':4}]}""",
        )
        // Router 2 is online and linked, so OK; 3 is online and unlinked, so WARN; 4 is offline
        // but linked, so RADIO; 5 is offline and unlinked, so ERR.
        assertEquals(
            listOf(RouterLevel.OK, RouterLevel.WARN, RouterLevel.RADIO, RouterLevel.ERR),
            s.routers.map(s::level),
        )
        // A partial snapshot has no links, so an online router there is OK rather than WARN.
        assertEquals(RouterLevel.OK, s.copy(partial = true).level(s.router(3)!!))
    }
}
