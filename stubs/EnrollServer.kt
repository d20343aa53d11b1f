// Stand-in for the enroll server (claim, poll, report) that EnrollApi talks to.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import org.json.JSONException
import org.json.JSONObject

/** Enroll-сервер на 127.0.0.1: коды [codes], конфиг отдаётся через [configDelayMs] после claim. */
class EnrollServer(codes: Map<String, Code>, private val configDelayMs: Long = 0, port: Int = 0) : AutoCloseable {
    /** [routerConfig] — отдать конфиг с `ROUTER_NUM`. */
    data class Code(val role: String = "CLIENT", val routerConfig: Boolean = false)
    data class Report(val serial: String, val hostname: String, val firmware: String)
    private class Claim(val number: Int, val code: Code, val atMs: Long, val keys: KeyPair = KeyPair())

    private val codes = HashMap(codes)
    private val spent = HashSet<String>()
    private val claims = LinkedHashMap<String, Claim>()
    private val _reports = ArrayList<Report>()
    private val serverKeys = KeyPair()
    private var server: HttpServer? = null

    var port = port; private set
    val url get() = "http://127.0.0.1:$port"
    val reports: List<Report> get() = synchronized(this) { _reports.toList() }
    /** Серийный номер → выданный номер клиента. */
    val numbers: Map<String, Int> get() = synchronized(this) { claims.mapValues { it.value.number } }

    fun start(): EnrollServer {
        server = serve(port) { ex -> synchronized(this) { handle(ex) } }.also { port = it.address.port }
        return this
    }

    override fun close() { server?.stop(0); server = null }

    private fun handle(ex: HttpExchange) {
        val serial = ex.requestHeaders.getFirst("X-Serial").orEmpty()
        when (ex.requestURI.path.trimEnd('/')) {
            "/claim" -> claim(ex)
            "/poll" -> {
                val c = claims[serial] ?: return ex.reply(404, err("серийный номер не найден"))
                if (System.currentTimeMillis() - c.atMs < configDelayMs) ex.reply(204) else ex.reply(200, config(c))
            }
            "/report" -> {
                if (serial !in claims) return ex.reply(404, err("серийный номер не найден"))
                val o = body(ex) ?: return ex.reply(400, err("неверный запрос"))
                _reports += Report(serial, o.optString("hostname"), o.optString("firmware"))
                ex.reply(200, """{"ok":true}""")
            }
            else -> ex.reply(404, err("нет такого пути"))
        }
    }

    private fun claim(ex: HttpExchange) {
        val o = body(ex)
        val code = o?.optString("code").orEmpty()
        val serial = o?.optString("serial").orEmpty()
        if (code.isEmpty() || serial.isEmpty()) return ex.reply(400, err("неверный запрос"))
        val c = codes[code] ?: return ex.reply(404, err("код не найден"))
        if (code in spent) return ex.reply(409, err("код уже использован"))
        val used = claims.filterKeys { it != serial }.values.map { it.number }.toSet()
        val n = claims[serial]?.number ?: (200..254).firstOrNull { it !in used }
            ?: return ex.reply(503, err("нет свободных номеров"))
        spent += code
        claims[serial] = Claim(n, c, System.currentTimeMillis())
        ex.reply(200, JSONObject().put("ok", true).put("role", c.role).put("router_num", n).toString())
    }

    private fun config(c: Claim): String = clientConfig(c.number, c.keys, serverKeys, c.code.routerConfig)

    private fun body(ex: HttpExchange): JSONObject? = try {
        JSONObject(String(ex.requestBody.readBytes(), Charsets.UTF_8))
    } catch (e: JSONException) {
        null
    }

    private fun err(text: String) = JSONObject().put("error", text).toString()

    companion object {
        /** Конфиг клиента [number], как его пишет сервер; [routerConfig] — с `ROUTER_NUM`. */
        fun clientConfig(
            number: Int,
            keys: KeyPair = KeyPair(),
            server: KeyPair = KeyPair(),
            routerConfig: Boolean = false,
        ): String = buildString {
            append("[Interface]\n")
            if (routerConfig) append("ROUTER_NUM = $number\n")
            append("PrivateKey = ${keys.privateKey.toBase64()}\nAddress = 10.0.0.$number/32\n\n")
            append("[Peer]\nPublicKey = ${server.publicKey.toBase64()}\n")
            append("PresharedKey = ${KeyPair().privateKey.toBase64()}\nEndpoint = 127.0.0.1:51820\n")
            append("AllowedIPs = 10.0.0.0/24, 192.168.0.0/16\nPersistentKeepalive = 25\n")
        }

        /** Коды из строки или файла: `КОД[:РОЛЬ[:router-config]]` через запятую, пробел или перевод строки. */
        fun parseCodes(spec: String): Map<String, Code> =
            spec.split(',', ' ', '\n', '\r', '\t').filter { it.isNotBlank() }.associate { e ->
                val p = e.trim().split(':')
                p[0] to Code(p.getOrNull(1)?.ifEmpty { null } ?: "CLIENT", p.getOrNull(2) == "router-config")
            }
    }
}

/** HTTP-сервер на 127.0.0.1; запуск из демон-потока делает демоном и поток диспетчера. */
internal fun serve(port: Int, handler: (HttpExchange) -> Unit): HttpServer {
    val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    s.createContext("/") { ex -> ex.use { handler(it) } }
    thread(isDaemon = true) { s.start() }.join()
    return s
}

internal fun HttpExchange.reply(code: Int, body: String = "") {
    val bytes = body.toByteArray(Charsets.UTF_8)
    if (bytes.isNotEmpty()) {
        val type = if (body.startsWith("{")) "application/json" else "text/plain"
        responseHeaders.set("Content-Type", "$type; charset=utf-8")
    }
    sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.write(bytes)
}
