/*
 * Performs one blocking POST per call over HttpURLConnection and returns the status and body for
 * any HTTP response, including 4xx and 5xx. Redirects are not followed and caching is off. The
 * response body is read through a size cap, and the connection is disconnected in finally.
 */
package ru.quadetix.client.enroll

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Реальный транспорт на [HttpURLConnection].
 *
 * Таймауты соединения и чтения — [timeoutMs]. Нельзя вызывать из UI-потока.
 */
class UrlConnectionTransport(
    private val timeoutMs: Int = EnrollApi.HTTP_TIMEOUT_MS,
) : HttpTransport {

    @Throws(IOException::class)
    override fun post(url: String, headers: Map<String, String>, body: ByteArray): HttpResponse {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.doOutput = true
            conn.useCaches = false
            conn.instanceFollowRedirects = false // без перенаправлений
            for ((k, v) in headers) conn.setRequestProperty(k, v)
            // Declares the exact body length up front, so the body is streamed instead of buffered
            // by the connection.
            conn.setFixedLengthStreamingMode(body.size)
            conn.outputStream.use { it.write(body) }

            val code = conn.responseCode
            // For codes of 400 and above the body comes from errorStream, which may be null, and
            // then an empty body is returned.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val bytes = stream?.use { s -> readLimited(s) } ?: ByteArray(0)
            return HttpResponse(code, bytes)
        } finally {
            conn.disconnect()
        }
    }

    /** Читает поток целиком, но не более [MAX_BODY] байт (256 КиБ), иначе [IOException]. */
    private fun readLimited(s: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            val n = s.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            // The check runs after each chunk, so up to one 8192-byte buffer past the limit is
            // read before the exception is thrown.
            if (out.size() > MAX_BODY) throw IOException("ответ сервера больше $MAX_BODY байт")
        }
        return out.toByteArray()
    }

    private companion object {
        const val MAX_BODY = 256 * 1024
    }
}
