/*
 * Robolectric test of the network tab against a DashboardServer serving a copy of
 * stubs/topology.json: after connecting, the map and the detail text follow the dashboard. Node
 * positions are found by tapping a 10-pixel grid and recording the first point that selects each
 * node; those points then drive the detail checks and a drag. The file is then edited and the
 * server switched into failure modes, and each change is seen after the clock runs one POLL_MS
 * ahead.
 */
package ru.quadetix.client

import android.os.Looper
import android.view.MotionEvent
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.quadetix.client.core.ClientState
import ru.quadetix.client.net.NetworkRepository
import ru.quadetix.client.ui.MainActivity
import ru.quadetix.client.ui.NetworkMapView
import ru.quadetix.client.ui.NetworkMapView.RouterStatus
import stubs.DashboardServer

@RunWith(RobolectricTestRunner::class)
class NetworkMapTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun touch(v: NetworkMapView, action: Int, x: Float, y: Float) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    private fun tap(v: NetworkMapView, x: Float, y: Float) {
        touch(v, MotionEvent.ACTION_DOWN, x, y)
        touch(v, MotionEvent.ACTION_UP, x, y)
    }

    /** Runs the clock to the dashboard's next poll, then waits for [done]. */
    private fun nextPoll(done: () -> Boolean) {
        // idleFor moves Robolectric's clock, so the repository's poll timer fires at once instead
        // of after real time.
        shadowOf(Looper.getMainLooper()).idleFor(NetworkRepository.POLL_MS, TimeUnit.MILLISECONDS)
        Harness.waitFor(done = done)
    }

    @Test
    fun mapFollowsDashboard() {
        // A temporary copy is used, because the test rewrites the file between polls.
        val file = tmp.newFile().apply { writeText(File("stubs/topology.json").readText()) }
        DashboardServer(file).start().use { dash ->
            val c = Harness.enrolledApp(dashboard = dash.url).controller
            c.connect()
            Harness.waitFor { c.status.value.state == ClientState.CONNECTED }
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            a.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_network
            val map = a.findViewById<NetworkMapView>(R.id.map)
            val detail = a.findViewById<TextView>(R.id.detailText)
            // The summary with a clock time, three routers and two of them online.
            val summary = Regex("Обновлено \\d\\d:\\d\\d:\\d\\d · роутеров: 3, в сети: 2")
            Harness.waitFor { summary.matches(detail.text) && map.width > 0 }

            // Every node is somewhere a tap finds it: a scan of the map collects them.
            val at = LinkedHashMap<String?, Pair<Float, Float>>()
            var self: String? = null
            for (x in 0 until map.width step 10) for (y in 0 until map.height step 10) {
                tap(map, x.toFloat(), y.toFloat())
                // The null key records a point that selects nothing, used later to clear the
                // selection.
                at.putIfAbsent(map.selected?.id, x.toFloat() to y.toFloat())
                if (map.selected?.isSelf == true) self = map.selected?.id
            }
            // Expected: empty space, vps, three routers and two clients, one of which is this
            // device.
            assertEquals(setOf(null, "vps", "r2", "r3", "r5", "c:10.0.0.200", "c:10.0.0.201"), at.keys)
            assertEquals("c:10.0.0.200", self)

            val (rx, ry) = at.getValue("r3")
            tap(map, rx, ry)
            assertEquals(
                "office · 10.0.0.3 · 192.168.3.0/24\nВ сети · Рукопожатие 41 с назад\nРадио: kitchen, garage",
                detail.text.toString(),
            )
            val (ex, ey) = at.getValue(null)
            tap(map, ex, ey)
            assertTrue(summary.matches(detail.text))

            // A dragged node follows the finger, to the far side of the centre.
            val (dx, dy) = at.getValue("r2")
            // Halfway between the centre and the point mirrored through it. With width 1000 and dx
            // 200, tx = 750 − 100 = 650, on the other side of 500.
            val (tx, ty) = map.width * 0.75f - dx / 2 to map.height * 0.75f - dy / 2
            touch(map, MotionEvent.ACTION_DOWN, dx, dy)
            touch(map, MotionEvent.ACTION_MOVE, tx, ty)
            touch(map, MotionEvent.ACTION_UP, tx, ty)
            tap(map, dx, dy)
            // The old spot no longer hits r2, and the new spot does.
            assertNotEquals("r2", map.selected?.id)
            tap(map, tx, ty)
            assertEquals("r2", map.selected?.id)
            tap(map, ex, ey)

            // The topology file loses the kitchen–office link: kitchen keeps VPN but no radio.
            val json = JSONObject(file.readText())
            // Keeps only the element at index 1 of links and drops the rest.
            file.writeText(json.put("links", JSONArray().put(json.getJSONArray("links")[1])).toString())
            assertEquals(RouterStatus.OK, map.routerStatus(2))
            nextPoll { map.routerStatus(2) == RouterStatus.WARN }

            // /network gone: the boards alone still give routers and the summary.
            assertEquals(RouterStatus.RADIO, map.routerStatus(5))
            dash.networkMissing = true
            // Without /network, router 5, which had only radio status, turns ERR while router 2
            // stays OK.
            nextPoll { map.routerStatus(5) == RouterStatus.ERR }
            assertEquals(RouterStatus.OK, map.routerStatus(2))
            assertTrue(summary.matches(detail.text))

            // A dashboard that stops answering: its error, in the danger colour.
            dash.down = true
            // The error text names the dashboard's host.
            nextPoll {  detail.text.toString() == "нет соединения с 127.0.0.1" }
            assertEquals(ContextCompat.getColor(a, R.color.danger), detail.currentTextColor)
        }
    }
}
