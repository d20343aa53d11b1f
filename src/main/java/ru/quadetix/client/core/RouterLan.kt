package ru.quadetix.client.core

import org.json.JSONException
import org.json.JSONObject

/**
 * Чистая логика распознавания своего роутера в сети клиента: по форме адреса шлюза
 * (192.168.R.1) и по JSON-отчёту агента роутера `{"type":"report",...}`.
 */
object RouterLan {
    private const val ROUTER_MIN = 2
    private const val ROUTER_MAX = 199
    const val AGENT_PORT = 5959
    const val AGENT_REQUEST = "report\n"
    const val PROBE_TIMEOUT_MS = 2000
    const val CHECK_INTERVAL_MS = 10_000L
    const val MAX_FAILURES = 2

    /** Номер роутера из адреса вида 192.168.R.x (R ∈ [2,199]), иначе null. */
    fun routerOf(address: String): Int? {
        val ip = parseIpv4(address.substringBefore('/')) ?: return null
        if (ip shr 16 != 0xC0A8L) return null        // 192.168.x.x
        val r = ((ip shr 8) and 0xFF).toInt()
        return r.takeIf { it in ROUTER_MIN..ROUTER_MAX }
    }

    /**
     * Для каждого LAN-IPv4 вычисленный шлюз 192.168.R.1 должен быть реальным
     * gateway одной из маршрутных строк интерфейса; первый совпавший — кандидат.
     */
    fun pickCandidate(iface: String, addresses: List<String>, routes: List<LanRoute>): LanCandidate? {
        // Routes without a gateway are skipped, and gateways are compared as parsed values, not as
        // strings.
        val gateways = routes.mapNotNull { it.gateway?.let(::parseIpv4) }.toSet()
        for (a in addresses) {
            val r = routerOf(a) ?: continue
            val gw = "192.168.$r.1"
            // The first address in list order whose derived .1 gateway is an actual route gateway
            // wins.
            if (parseIpv4(gw) in gateways) return LanCandidate(r, gw, iface)
        }
        return null
    }

    /** JSON-строка отчёта: null если не JSON, type≠report или router не совпал с ожидаемым. */
    fun parseReport(line: String, expectedRouter: Int): RouterReport? {
        val o = try {
            JSONObject(line.trim())
        } catch (_: JSONException) {
            return null
        }
        if (o.optString("type", "") != "report") return null
        // A missing or non-integer router becomes -1, which matches no router in [2,199].
        val router = o.optInt("router", -1)
        if (router != expectedRouter) return null
        return RouterReport(router, str(o, "role").trim(), str(o, "hostname").trim())
    }

    /**
     * The isNull check stops a JSON null from coming through as the text "null".
     */
    private fun str(o: JSONObject, key: String): String =
        if (o.isNull(key)) "" else o.optString(key, "")
}
