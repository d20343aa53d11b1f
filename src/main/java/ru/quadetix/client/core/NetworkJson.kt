/*
 * Turns server JSON text into a NetworkSnapshot, either from a full network response or from a
 * boards-only list marked partial. Both entry points pass through obj, so text that is not a JSON
 * object becomes a NetworkJsonException, as does a missing routers or boards key. Malformed single
 * entries are skipped silently instead. Routers are kept only with numbers 2..199 and are sorted
 * by number, clients are sorted by name, and links survive only when both ends are distinct known
 * routers. When an entry has no explicit online flag, it counts as online if its handshake age is
 * under ONLINE_SEC.
 */
package ru.quadetix.client.core

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Разбор JSON-ответов о сети. Фатально — только не JSON или нет routers / boards. */
object NetworkJson {
    /**
     * Inclusive range of valid router numbers, used for router entries and for link ends.
     */
    private const val ROUTER_MIN = 2
    private const val ROUTER_MAX = 199
    const val STALE_SEC = 600L
    /**
     * Strict limit: a handshake age of 149 means online, 150 means offline.
     */
    const val ONLINE_SEC = 150L

    @Throws(NetworkJsonException::class)
    fun parseNetwork(text: String): NetworkSnapshot {
        val root = obj(text)
        // Only the key's presence is checked, so routers: null yields an empty router list.
        if (!root.has("routers")) throw NetworkJsonException("в ответе нет routers")

        val routers = routers(root.optJSONArray("routers"))
        val known = routers.map { it.num }.toSet()
        // A missing time becomes 0.
        val time = root.optLong("time", 0)

        // Null when there is no vps object or it lacks babel_up, which keeps unknown apart from
        // false.
        val vpsBabelUp: Boolean? = root.optJSONObject("vps")
            ?.takeIf { it.has("babel_up") }
            ?.optBoolean("babel_up")

        val clients = clients(root.optJSONArray("clients"))
        // Filtered after parsing, so a 3→7 link is dropped when router 7 is absent, and a 4→4 link
        // is always dropped.
        val links = links(root.optJSONArray("links"))
            .filter { it.from in known && it.to in known && it.from != it.to }

        return NetworkSnapshot(time, vpsBabelUp, routers, clients, links, partial = false)
    }

    @Throws(NetworkJsonException::class)
    fun parseBoards(text: String): NetworkSnapshot {
        val root = obj(text)
        val arr = root.optJSONArray("boards")
            ?: throw NetworkJsonException("в ответе нет boards")
        // No vps flag, clients or links are available here, and partial changes how level grades
        // routers.
        return NetworkSnapshot(root.optLong("time", 0), null, routers(arr), emptyList(), emptyList(), partial = true)
    }

    @Throws(NetworkJsonException::class)
    private fun obj(text: String): JSONObject = try {
        JSONObject(text)
    } catch (e: JSONException) {
        throw NetworkJsonException("ответ не JSON")
    }

    private fun routers(a: JSONArray?): List<RouterNode> {
        if (a == null) return emptyList()
        val out = mutableListOf<RouterNode>()
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val num = o.optInt("num", 0)
            // A missing num reads as 0 and is skipped like any out-of-range value.
            if (num !in ROUTER_MIN..ROUTER_MAX) continue
            val ago = secondsOrNull(o, "handshake_ago")
            out.add(
                RouterNode(
                    num = num,
                    role = str(o, "role"),
                    hostname = str(o, "hostname").trim(),
                    lanSubnet = str(o, "lan_subnet").ifEmpty { "192.168.$num.0/24" },
                    wgIp = str(o, "wg_ip").ifEmpty { "10.0.0.$num" },
                    online = if (o.has("online")) o.optBoolean("online") else (ago != null && ago < ONLINE_SEC),
                    handshakeAgo = ago,
                    agentAlive = if (o.has("agent_alive") && !o.isNull("agent_alive")) o.optBoolean("agent_alive") else null,
                    vpnRoute = if (o.has("vpn_route") && !o.isNull("vpn_route")) o.optBoolean("vpn_route") else null,
                ),
            )
        }
        return out.sortedBy { it.num }
    }

    private fun clients(a: JSONArray?): List<ClientNode> {
        if (a == null) return emptyList()
        val out = mutableListOf<ClientNode>()
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val wg = str(o, "wg_ip").trim()
            val name = str(o, "name").trim()
            // Skipped only if both are blank; a blank name falls back to the WG IP.
            if (wg.isEmpty() && name.isEmpty()) continue
            val ago = secondsOrNull(o, "handshake_ago")
            out.add(
                ClientNode(
                    name = name.ifEmpty { wg },
                    wgIp = wg,
                    online = if (o.has("online")) o.optBoolean("online") else (ago != null && ago < ONLINE_SEC),
                    handshakeAgo = ago,
                ),
            )
        }
        return out.sortedBy { it.name }
    }

    private fun links(a: JSONArray?): List<RadioLink> {
        if (a == null) return emptyList()
        val out = mutableListOf<RadioLink>()
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val from = routerNumber(o.opt("from")) ?: continue
            val to = routerNumber(o.opt("to")) ?: continue
            // Prefers metric, falls back to hop_cost, and defaults to 0.
            val metric = o.optInt(if (o.has("metric")) "metric" else "hop_cost", 0)
            // Null, NaN or non-numeric rtt all end as null.
            val rtt = if (o.has("rtt") && !o.isNull("rtt")) o.optDouble("rtt").takeIf { !it.isNaN() } else null
            val confirmed = if (o.has("confirmed")) o.optBoolean("confirmed", true) else true
            out.add(RadioLink(from, to, metric, rtt, confirmed))
        }
        return out
    }

    /** Номер узла 2..199 из JSON-поля link (`from`/`to`): число, либо строка с префиксом `router:`/`r`/`R`. */
    internal fun routerNumber(v: Any?): Int? {
        val n = when (v) {
            is Number -> v.toInt()
            is String -> v.trim().removePrefix("router:").removePrefix("r").removePrefix("R").toIntOrNull()
            else -> null
        }
        // Numbers outside the range, such as 200, give null, and the whole link is skipped.
        return n?.takeIf { it in ROUTER_MIN..ROUTER_MAX }
    }

    /**
     * Missing keys and JSON null both give an empty string.
     */
    private fun str(o: JSONObject, key: String): String =
        if (o.isNull(key)) "" else o.optString(key, "")

    /**
     * Fractional seconds are truncated, so 12.7 becomes 12; negative, NaN or non-numeric values
     * give null.
     */
    private fun secondsOrNull(o: JSONObject, key: String): Long? {
        if (!o.has(key) || o.isNull(key)) return null
        val d = o.optDouble(key)
        if (d.isNaN() || d < 0) return null
        return d.toLong()
    }
}
