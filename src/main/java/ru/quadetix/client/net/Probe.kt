package ru.quadetix.client.net

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Примитив разведки: TCP-коннект до сервера дашборда (10.0.0.1:8080).
 */
object Probe {
    /** Сервер дашборда по фиксированному LAN-IP. */
    const val HOST = "10.0.0.1"
    const val PORT = 8080
    /** Таймаут рукопожатия. */
    const val TIMEOUT_MS = 3000

    /** RTT TCP-рукопожатия в мс, или null, если цель недоступна (нет интерфейса / таймаут / отказ). */
    fun tcpRttMs(host: String = HOST, port: Int = PORT, timeoutMs: Int = TIMEOUT_MS): Long? = try {
        // use closes the socket on both success and failure.
        Socket().use { s ->
            val t0 = System.nanoTime()
            // A zero timeout waits without limit; a negative timeout or bad port throws
            // IllegalArgumentException, which gives null.
            s.connect(InetSocketAddress(host, port), timeoutMs)
            (System.nanoTime() - t0) / 1_000_000
        }
    } catch (_: IOException) {
        null
    } catch (_: IllegalArgumentException) {
        null
    }
}
