// Stand-in for the dashboard at the server's tunnel address (GET /api/client/network and /boards).
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import org.json.JSONObject

/** Дашборд на 127.0.0.1: отдаёт [topology], перечитывая файл на каждый запрос. */
class DashboardServer(private val topology: File, port: Int = 0) : AutoCloseable {
    /** true — `/network` отвечает 404 (клиент переходит на `/boards`). */
    @Volatile var networkMissing = false
    private var server: HttpServer? = null

    var port = port; private set
    val url get() = "http://127.0.0.1:$port"

    /** true — сервер закрыт (нет ни HTTP, ни TCP-соединения); false — снова слушает тот же порт. */
    var down: Boolean
        get() = server == null
        set(v) { if (v) close() else start() }

    @Synchronized fun start(): DashboardServer {
        if (server == null) server = serve(port) { ex ->
            val root = JSONObject(topology.readText()).put("time", System.currentTimeMillis() / 1000)
            when (ex.requestURI.path) {
                "/api/client/network" ->
                    if (networkMissing) ex.reply(404, """{"error":"not found"}""") else ex.reply(200, root.toString())
                "/api/client/boards" -> ex.reply(200, JSONObject().put("time", root.get("time"))
                    .put("boards", root.optJSONArray("routers")).toString())
                else -> ex.reply(404)
            }
        }.also { port = it.address.port }
        return this
    }

    @Synchronized override fun close() { server?.stop(0); server = null }
}
