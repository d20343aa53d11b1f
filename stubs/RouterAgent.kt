// Stand-in for the router agent on the LAN gateway (TCP 5959, request `report`).
package stubs

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.json.JSONObject

/** Агент роутера: на строку `report` отвечает одной JSON-строкой и закрывает соединение. */
class RouterAgent(
    private val router: Int,
    private val hostname: String,
    private val role: String = "ROUTER",
    private val host: String = "127.0.0.1",
    port: Int = 0,
) : AutoCloseable {
    private var socket: ServerSocket? = null

    var port = port; private set

    fun start(): RouterAgent {
        val ss = ServerSocket(port, 50, InetAddress.getByName(host))
        socket = ss
        port = ss.localPort
        thread(isDaemon = true, name = "router-agent-$router") {
            while (!ss.isClosed) {
                val s = try { ss.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) {
                    runCatching {
                        s.use {
                            it.soTimeout = 2000
                            if (it.getInputStream().bufferedReader().readLine()?.trim() == "report") {
                                val o = JSONObject().put("type", "report").put("router", router)
                                    .put("role", role).put("hostname", hostname)
                                it.getOutputStream().write("$o\n".toByteArray(Charsets.UTF_8))
                            }
                        }
                    }
                }
            }
        }
        return this
    }

    override fun close() { socket?.close(); socket = null }
}
