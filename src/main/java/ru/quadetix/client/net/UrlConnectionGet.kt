/*
 * Performs a plain GET through HttpURLConnection, bypassing any configured proxy, and returns the
 * status code with a body capped at MAX_BODY bytes; the connection is disconnected on every path.
 */
package ru.quadetix.client.net

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

import ru.quadetix.client.enroll.HttpResponse

/** [HttpGet] поверх `HttpURLConnection`. */
class UrlConnectionGet(
    private val timeoutMs: Int = NetworkRepository.HTTP_TIMEOUT_MS,
) : HttpGet {
    override fun get(url: String): HttpResponse {
        val conn = URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.useCaches = false
            // Redirects are not followed, so a 3xx status is returned to the caller as is.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Accept", "application/json")
            val code = conn.responseCode
            // For status 400 and above, the body comes from errorStream, which may be null and
            // then yields an empty body.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val body = stream?.use { it.readLimited() } ?: ByteArray(0)
            return HttpResponse(code, body)
        } finally {
            conn.disconnect()
        }
    }

    private fun InputStream.readLimited(): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8 * 1024)
        while (true) {
            val n = read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            // The size is checked after each chunk of up to 8 KiB, so a body of exactly MAX_BODY
            // is accepted and one byte more throws.
            if (out.size() > MAX_BODY) throw IOException("ответ сервера больше $MAX_BODY байт")
        }
        return out.toByteArray()
    }

    private companion object {
        // Потолок размера тела ответа.
        const val MAX_BODY = 1024 * 1024
    }
}
