/*
 * Checks NetworkRepository polling through a fake HttpGet that records the last path segment of
 * each URL. One test covers falling back from network to boards on a 404 and staying there. The
 * other checks that the last snapshot is kept while an error shows, until a success or a stop.
 * Cycles are driven by advancing the main looper by POLL_MS.
 */
package ru.quadetix.client.net

import android.os.Looper
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.quadetix.client.Harness
import ru.quadetix.client.enroll.HttpResponse

@RunWith(RobolectricTestRunner::class)
class NetworkRepositoryTest {
    /**
     * Dispatchers.Main runs on the Robolectric main looper, which is why nextCycle advances that
     * looper by POLL_MS to reach the next poll.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val urls = CopyOnWriteArrayList<String>()
    @Volatile private var answer: (String) -> HttpResponse = { HttpResponse(500, ByteArray(0)) }
    private val repo = NetworkRepository(scope, object : HttpGet {
        override fun get(url: String): HttpResponse = answer(url).also { urls += url.substringAfterLast('/') }
    }, "http://127.0.0.1:9")

    private fun ok(json: String) = HttpResponse(200, json.toByteArray())
    private fun nextCycle() = shadowOf(Looper.getMainLooper()).idleFor(NetworkRepository.POLL_MS, TimeUnit.MILLISECONDS)

    /**
     * Cancelling the scope passed to the repository after each test stops its polling.
     */
    @After
    fun stop() = scope.cancel()

    @Test
    fun networkNotFoundFallsBackToBoards() {
        answer = { if (it.endsWith("network")) HttpResponse(404, ByteArray(0)) else ok("""{"boards":[{"num":4}]}""") }
        repo.setActive(true)
        Harness.waitFor { repo.view.value.run { snapshot != null || error != null } }
        // A 404 from network leads to boards within the same cycle, and the result is partial.
        assertEquals(listOf("network", "boards"), urls)
        assertEquals(true, repo.view.value.snapshot!!.partial)
        nextCycle()
        Harness.waitFor { urls.size >= 3 }
        // After the fallback, the next cycle asks boards directly instead of retrying network.
        assertEquals("boards", urls[2])
    }

    @Test
    fun errorShownUntilSuccessOrStop() {
        answer = { throw IOException("reset") }
        repo.setActive(true)
        // The exception's message becomes the error text, and there is no snapshot yet.
        Harness.waitFor { repo.view.value.error == "reset" }
        assertNull(repo.view.value.snapshot)
        answer = { ok("""{"routers":[{"num":2}]}""") }
        nextCycle()
        Harness.waitFor { repo.view.value.error == null }
        val snap = repo.view.value.snapshot!!
        answer = { HttpResponse(502, ByteArray(0)) }
        nextCycle()
        // A 502 shows as "HTTP 502" while the earlier snapshot stays in place.
        Harness.waitFor { repo.view.value.error == "HTTP 502" }
        repo.setActive(false)
        val v = repo.view.value
        // Stopping keeps the last snapshot, clears the error and marks the view inactive.
        assertEquals(Triple(snap, null, false), Triple(v.snapshot, v.error, v.active))
    }
}
