/*
 * Builds JSON requests for the claim, poll and report endpoints, sends them through the injected
 * transport and turns every outcome into a sealed result type instead of throwing. Each public
 * method goes through post, which sets fixed headers and adds X-Serial only for poll and report.
 * An IOException from the transport becomes Failed through netError, while each endpoint reads the
 * HTTP status its own way. Error bodies are parsed leniently by jsonOrNull, and errorText prefers
 * the server's error field over a generic status message.
 */
package ru.quadetix.client.enroll

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONException
import org.json.JSONObject

/**
 * Клиент enroll-сервера онбординга.
 *
 * Эндпоинты (относительно базового URL):
 * * `POST claim`  `{code, serial, kind:"pc", pubkey?}` →
 *   `{ok, role, router_num}` (привязка кода к этому ПК);
 * * `POST poll`   (заголовок `X-Serial`) → `204`/`404` пока конфига нет,
 *   `200` + конфиг;
 * * `POST report` (заголовок `X-Serial`) `{hostname, firmware}` → `200`.
 *
 * Транспорт — внедряемый [HttpTransport], формат ошибки сервера `{error}`.
 * Методы блокирующие — вызывать с фонового потока.
 */
class EnrollApi(
    baseUrl: String,
    private val serial: String,
    private val userAgent: String = "example-android",
    private val transport: HttpTransport = UrlConnectionTransport(),
) {
    /** Базовый URL без хвостового слэша. */
    private val base: String = baseUrl.trim().trimEnd('/')

    /**
     * Joins with exactly one slash because base has already lost its trailing slashes: a base
     * ending in "/api//" is stored ending in "/api", so url("poll") ends in "/api/poll".
     */
    fun url(path: String): String = "$base/$path"

    /**
     * Привязать код к этому ПК. [publicKey] — публичный ключ, иначе null
     * (тогда поле не передаётся).
     */
    fun claim(code: String, publicKey: String? = null): ClaimResult {
        val body = JSONObject()
            .put("code", code)
            .put("serial", serial)
            .put("kind", KIND)
        // Null and empty keys both leave the field out, so the server never receives an empty
        // pubkey.
        if (!publicKey.isNullOrEmpty()) body.put("pubkey", publicKey)

        val resp = try {
            // Claim sends no X-Serial header, because the serial is already in the body.
            post("claim", body.toString().toByteArray(UTF_8), withSerial = false)
        } catch (e: IOException) {
            return ClaimResult.Failed(netError(e))
        }
        val json = jsonOrNull(resp.body)
        // Success needs a 200 status, a JSON object body and ok set to true. A 200 with ok false
        // or with an unparseable body falls through to Failed.
        return if (resp.code == HTTP_OK && json != null && json.optBoolean("ok")) {
            // optString and optInt give an empty string and 0 when role or router_num is missing,
            // so Ok can carry these defaults.
            ClaimResult.Ok(
                role = json.optString("role"),
                number = json.optInt("router_num"),
            )
        } else {
            ClaimResult.Failed(errorText(resp, json))
        }
    }

    /**
     * Запрос конфигурации. 204/404 → конфига пока нет; 200 с непустым
     * телом → сырой конфиг.
     */
    fun poll(): PollResult {
        val resp = try {
            post("poll", ByteArray(0), withSerial = true)
        } catch (e: IOException) {
            return PollResult.Failed(netError(e))
        }
        return when {
            // 404 is treated like 204, as "nothing assigned yet", not as an error.
            resp.code == HTTP_NO_CONTENT || resp.code == HTTP_NOT_FOUND ->
                PollResult.NoConfig
            // A 200 with an empty body is not a config. It falls to errorText, which gets null
            // json and code 200 and returns the empty-response message.
            resp.code == HTTP_OK && resp.body.isNotEmpty() ->
                PollResult.Config(String(resp.body, UTF_8))
            else -> PollResult.Failed(errorText(resp, jsonOrNull(resp.body)))
        }
    }

    /** Отчёт устройства: имя хоста и версия прошивки (обрезаются до 64 символов). */
    fun report(hostname: String, firmware: String): ReportResult {
        // take keeps at most the first 64 characters, and shorter values pass unchanged.
        val body = JSONObject()
            .put("hostname", hostname.take(HOSTNAME_MAX))
            .put("firmware", firmware.take(FW_MAX))
        val resp = try {
            post("report", body.toString().toByteArray(UTF_8), withSerial = true)
        } catch (e: IOException) {
            return ReportResult.Failed(netError(e))
        }
        // Only exactly 200 counts as success, so other 2xx codes become Failed.
        return if (resp.code == HTTP_OK) {
            ReportResult.Ok
        } else {
            ReportResult.Failed(errorText(resp, jsonOrNull(resp.body)))
        }
    }

    private fun post(path: String, body: ByteArray, withSerial: Boolean): HttpResponse {
        // LinkedHashMap hands the headers to the transport in insertion order.
        val headers = LinkedHashMap<String, String>()
        headers["Content-Type"] = "application/json"
        headers["User-Agent"] = userAgent
        headers["Accept"] = "*/*"
        if (withSerial) {
            headers["X-Serial"] = serial
        }
        return transport.post(url(path), headers, body)
    }

    private fun jsonOrNull(body: ByteArray): JSONObject? {
        // An empty body gives null, so callers fall back to status-based messages.
        if (body.isEmpty()) return null
        return try {
            JSONObject(String(body, UTF_8))
        } catch (e: JSONException) {
            null
        }
    }

    private fun errorText(r: HttpResponse, json: JSONObject?): String {
        // A null json and a missing error field both give an empty string here.
        val err = json?.optString("error").orEmpty()
        // Example: body {"error":"expired"} with status 410 gives "expired (HTTP 410)". With no
        // error field, 429 and 200 get fixed messages, and 410 gives just "HTTP 410".
        return if (err.isNotEmpty()) {
            "$err (HTTP ${r.code})"
        } else when (r.code) {
            HTTP_TOO_MANY_REQUESTS ->
                "Слишком много запросов к серверу, повторите позже (HTTP 429)"
            HTTP_OK -> "пустой ответ сервера (HTTP 200)"
            else -> "HTTP ${r.code}"
        }
    }

    /**
     * The timeout text uses the constant divided by 1000, so 15000 ms is shown as 15 s. Other
     * IOExceptions show the class name, plus the message when it is not blank.
     */
    private fun netError(e: IOException): String {
        val detail = e.message
        return when (e) {
            is UnknownHostException ->
                "сервер не найден: ${detail ?: base}"
            is SocketTimeoutException ->
                "сервер не ответил за ${HTTP_TIMEOUT_MS / 1000} с"
            is SSLException ->
                "ошибка TLS: ${detail ?: e.javaClass.simpleName}"
            else -> if (detail.isNullOrBlank()) e.javaClass.simpleName
                    else "${e.javaClass.simpleName}: $detail"
        }
    }

    companion object {
        /** URL enroll-сервера по умолчанию. */
        const val DEFAULT_URL = "https://enroll.example"

        /** Тип устройства, передаваемый в claim. */
        const val KIND = "pc"

        /** Таймаут HTTP, мс. */
        const val HTTP_TIMEOUT_MS = 15_000

        const val POLL_BURST_COUNT = 3
        const val POLL_BURST_INTERVAL_SEC = 5
        const val POLL_INTERVAL_SEC = 30

        /** Лимиты длины полей report. */
        private const val HOSTNAME_MAX = 64
        private const val FW_MAX = 64

        private const val HTTP_OK = 200
        private const val HTTP_NOT_FOUND = 404
        private const val HTTP_NO_CONTENT = 204
        private const val HTTP_TOO_MANY_REQUESTS = 429
        private val UTF_8 = Charsets.UTF_8
    }
}
