/*
 * Finds non-VPN Wi-Fi and Ethernet networks, turns each network's link properties into a LAN
 * candidate through RouterLan, and probes candidates over a TCP socket bound to that exact
 * network, reading one report line. detect chains candidates and probe in order and folds the
 * outcome into Result. changes emits a conflated signal whenever such networks appear, vanish or
 * change, so a collector can rerun detect. The only shared state is the optional
 * ConnectivityManager: when it is null, candidates is empty, vpnActive is false and changes
 * registers nothing.
 */
package ru.quadetix.client.net

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate

import ru.quadetix.client.core.LanCandidate
import ru.quadetix.client.core.LanRoute
import ru.quadetix.client.core.RouterLan
import ru.quadetix.client.core.RouterReport
import ru.quadetix.client.core.StandbyInfo

/**
 * Находит активную WiFi/Ethernet-сеть с LAN-подсетью и (когда роутер там отвечает)
 * опрашивает её `report` по TCP 5959. Android-специфика (Network/LinkProperties/сокет,
 * привязанный к сети) изолирована здесь; выбор кандидата и парсинг отчёта делает [RouterLan].
 */
class RouterLanDetector(
    private val cm: ConnectivityManager?,
) {
    /** Снимок: для каждой не-VPN WiFi/Ethernet-сети свой кандидат. */
    fun candidates(): List<Pair<Network, LanCandidate>> {
        // A missing manager yields an empty list, which makes detect return NoCandidate.
        val manager = cm ?: return emptyList()
        val result = mutableListOf<Pair<Network, LanCandidate>>()
        // If enumerating networks throws, the method returns an empty list instead of propagating
        // the error.
        val networks = try {
            manager.allNetworks
        } catch (e: Exception) {
            Log.w(TAG, "allNetworks: ${e.javaClass.simpleName}")
            return result
        }
        for (network in networks) {
            // A failed or null capabilities lookup skips only this network, not the whole scan.
            val caps = try {
                manager.getNetworkCapabilities(network)
            } catch (_: Exception) {
                null
            } ?: continue
            // VPN is checked first, so a network reporting VPN is dropped even if it also reports
            // Wi-Fi.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            val isLan = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            if (!isLan) continue
            val props = try {
                manager.getLinkProperties(network)
            } catch (_: Exception) {
                null
            } ?: continue
            // Networks that RouterLan rejects, where candidate is null, are left out, so the list
            // can be shorter than the LAN networks found.
            candidate(props)?.let { result += network to it }
        }
        return result
    }

    /** Есть ли сейчас активный VPN-транспорт. */
    fun vpnActive(): Boolean {
        val manager = cm ?: return false
        return try {
            // An exception from any lookup makes the whole answer false, not just that network's.
            manager.allNetworks.any { net ->
                manager.getNetworkCapabilities(net)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        } catch (e: Exception) {
            Log.w(TAG, "vpnActive: ${e.javaClass.simpleName}")
            false
        }
    }

    fun candidate(lp: LinkProperties): LanCandidate? {
        val iface = lp.interfaceName.orEmpty()
        val v4Links = lp.linkAddresses.mapNotNull { la ->
            (la.address as? Inet4Address)?.hostAddress?.let { host -> "$host/${la.prefixLength}" }
        }
        val routes = lp.routes.map { r ->
            LanRoute(
                destination = r.destination.toString(),
                gateway = (r.gateway as? Inet4Address)
                    ?.takeUnless { it.isAnyLocalAddress }
                    ?.hostAddress,
            )
        }
        return RouterLan.pickCandidate(iface, v4Links, routes)
    }

    /**
     * Опрашивает кандидатов по очереди: первый ответивший даёт [Result.Confirmed],
     * иначе — [Result.Unconfirmed] с первым кандидатом.
     */
    fun detect(): Result {
        val cands = candidates()
        if (cands.isEmpty()) return Result.NoCandidate
        // Candidates are probed one after another, so the worst-case wait grows with each
        // unresponsive candidate's timeouts.
        for ((network, candidate) in cands) {
            val report = probe(network, candidate) ?: continue
            return Result.Confirmed(
                StandbyInfo(candidate.router, candidate.gateway, candidate.iface, report.hostname, report.role),
            )
        }
        // When nothing answers, the first candidate is returned, so the order of allNetworks
        // decides which one.
        return Result.Unconfirmed(cands.first().second)
    }

    /**
     * Поднимает `report`-сокет ИМЕННО в эту сеть ([android.net.Network.bindSocket]),
     * а не через дефолт процесса.
     */
    fun probe(network: Network, c: LanCandidate): RouterReport? = try {
        // bindSocket must run before connect, so traffic uses this network rather than the process
        // default, which could be a VPN.
        Socket().use { s ->
            network.bindSocket(s)
            // soTimeout limits each blocking read separately, not the total time spent reading the
            // line.
            s.soTimeout = RouterLan.PROBE_TIMEOUT_MS
            // A gateway string that cannot be resolved throws UnknownHostException, an
            // IOException, and ends as null below.
            s.connect(InetSocketAddress(InetAddress.getByName(c.gateway), RouterLan.AGENT_PORT), RouterLan.PROBE_TIMEOUT_MS)
            s.getOutputStream().apply { write(RouterLan.AGENT_REQUEST.toByteArray(Charsets.US_ASCII)); flush() }
            // The buffered stream keeps the byte-by-byte readLine from making one system call per
            // byte.
            val line = readLine(s.getInputStream().buffered()) ?: return null
            RouterLan.parseReport(line, c.router)
        }
    } catch (e: IOException) {
        null // нет ответа на :5959 → остаётся неподтверждённым кандидатом
    } catch (e: IllegalArgumentException) {
        null // отчёт отвергнут парсером
    }

    /** Сигналит при появлении/потере/смене свойств WiFi/Ethernet-сетей; колбэк снимается в awaitClose. */
    fun changes(): Flow<Unit> = callbackFlow {
        val manager = cm
        // Each callback only signals that something changed. With conflate, a burst of events
        // collapses into one pending Unit for a slow collector.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(Unit)
            }

            override fun onLost(network: Network) {
                trySend(Unit)
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                trySend(Unit)
            }
        }
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .build()
        // registered stays false when the manager is null or registration throws, so awaitClose
        // never unregisters a callback that was not registered.
        var registered = false
        try {
            manager?.registerNetworkCallback(request, callback)
            registered = manager != null
        } catch (e: Exception) {
            Log.w(TAG, "registerNetworkCallback: ${e.javaClass.simpleName}")
        }
        awaitClose {
            if (registered) {
                try {
                    manager?.unregisterNetworkCallback(callback)
                } catch (e: Exception) {
                    Log.w(TAG, "unregisterNetworkCallback: ${e.javaClass.simpleName}")
                }
            }
        }
    }.conflate()

    /**
     * Сырое чтение до \n или EOF с потолком [MAX_LINE]: пустая строка — null («нет ответа»),
     * длиннее потолка — тоже null.
     */
    private fun readLine(input: InputStream): String? {
        val out = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            // EOF without a newline still returns the bytes read so far; a trailing carriage
            // return is kept in the line.
            if (b < 0 || b == '\n'.code) break
            out.write(b)
            // The check runs after each write, so a line of exactly MAX_LINE bytes is accepted and
            // MAX_LINE + 1 bytes gives null.
            if (out.size() > MAX_LINE) return null
        }
        if (out.size() == 0) return null
        // Decoding happens only after the whole line is collected, so multibyte UTF-8 characters
        // are never split.
        return out.toString(Charsets.UTF_8.name())
    }

    /**
     * Confirmed means a router replied, Unconfirmed means a candidate was found but gave no valid
     * reply, and NoCandidate means no LAN network qualified.
     */
    sealed interface Result {
        data class Confirmed(val info: StandbyInfo) : Result
        data class Unconfirmed(val candidate: LanCandidate) : Result
        data object NoCandidate : Result
    }

    private companion object {
        const val TAG = "RouterLanDetector"

        // Потолок байт на строку отчёта.
        const val MAX_LINE = 256 * 1024
    }
}
