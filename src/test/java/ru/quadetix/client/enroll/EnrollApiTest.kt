/*
 * Checks EnrollApi against a fake HttpTransport that records each request and returns whatever
 * answer holds. It covers the claim body and headers, how claim, poll and report responses map to
 * results, and how network exceptions become messages.
 */
package ru.quadetix.client.enroll

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnrollApiTest {
    private class Req(val url: String, val headers: Map<String, String>, val body: String)

    private val reqs = mutableListOf<Req>()
    /**
     * Set per case through reply or directly by a test; the default is an empty 200.
     */
    private var answer: () -> HttpResponse = { HttpResponse(200, ByteArray(0)) }
    /**
     * The base URL ends in a slash, yet the expected URL is .../claim with a single slash, so the
     * path join must not double it.
     */
    private val api = EnrollApi("http://127.0.0.1:9/", "SER1", transport = object : HttpTransport {
        override fun post(url: String, headers: Map<String, String>, body: ByteArray): HttpResponse {
            reqs += Req(url, headers, String(body))
            return answer()
        }
    })

    private fun reply(code: Int, body: String = "") { answer = { HttpResponse(code, body.toByteArray()) } }

    @Test
    fun claimRequest() {
        // A null pubkey and an empty one are both left out of the body; only "PK" is sent.
        api.claim("ABCD1234", null)
        api.claim("ABCD1234", "")
        api.claim("ABCD1234", "PK")
        assertEquals("http://127.0.0.1:9/claim", reqs[0].url)
        val bodies = reqs.map { JSONObject(it.body) }
        assertEquals("ABCD1234|SER1|pc", bodies[0].run { "${getString("code")}|${getString("serial")}|${getString("kind")}" })
        assertEquals(listOf(false, false, true), bodies.map { it.has("pubkey") })
        assertEquals("PK", bodies[2].getString("pubkey"))
        // claim carries the serial in its body and sends no X-Serial header. poll and report do
        // send that header, as pollAndReport checks.
        assertFalse(reqs.any { "X-Serial" in it.headers })
    }

    @Test
    fun claimAnswers() {
        fun claim(code: Int, body: String) = reply(code, body).let { api.claim("ABCD1234") }
        // With a 200, ok:false counts as an empty reply. An error field gives its text with the
        // status appended, a 429 without JSON gets a fixed retry message, and a bare 500 gives
        // just "HTTP 500".
        assertEquals(ClaimResult.Ok("ROUTER", 7), claim(200, """{"ok":true,"role":"ROUTER","router_num":7}"""))
        assertEquals(ClaimResult.Failed("пустой ответ сервера (HTTP 200)"), claim(200, """{"ok":false}"""))
        assertEquals(ClaimResult.Failed("код не найден (HTTP 403)"), claim(403, """{"error":"код не найден"}"""))
        assertEquals(
            ClaimResult.Failed("Слишком много запросов к серверу, повторите позже (HTTP 429)"),
            claim(429, "<html>"),
        )
        assertEquals(ClaimResult.Failed("HTTP 500"), claim(500, ""))
    }

    @Test
    fun pollAndReport() {
        fun poll(code: Int, body: String = "") = reply(code, body).let { api.poll() }
        // 204 and 404 both mean no config yet, while a 200 with an empty body is a failure.
        assertEquals(PollResult.NoConfig, poll(204))
        assertEquals(PollResult.NoConfig, poll(404))
        assertEquals(PollResult.Config("[Interface]"), poll(200, "[Interface]"))
        assertEquals(PollResult.Failed("пустой ответ сервера (HTTP 200)"), poll(200))
        assertEquals("http://127.0.0.1:9/poll", reqs[0].url)
        reply(200)
        // A 70-character hostname is cut to 64 in the report body.
        assertEquals(ReportResult.Ok, api.report("h".repeat(70), "fw"))
        assertEquals("h".repeat(64), JSONObject(reqs.last().body).getString("hostname"))
        // Every poll and report request in this test carried SER1 as X-Serial.
        assertEquals(listOf("SER1"), reqs.map { it.headers["X-Serial"] }.distinct())
        reply(500)
        assertEquals(ReportResult.Failed("HTTP 500"), api.report("h", "fw"))
    }

    @Test
    fun networkErrors() {
        // Unknown host, timeout and other IOExceptions each get their own text, and the timeout
        // text names 15 s.
        answer = { throw UnknownHostException("enroll.test") }
        assertEquals(ClaimResult.Failed("сервер не найден: enroll.test"), api.claim("ABCD1234"))
        answer = { throw SocketTimeoutException() }
        assertEquals(PollResult.Failed("сервер не ответил за 15 с"), api.poll())
        answer = { throw IOException("reset") }
        assertEquals(ReportResult.Failed("IOException: reset"), api.report("h", "fw"))
    }
}
