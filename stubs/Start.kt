// The start: runs the app's host part under Robolectric against the stand-ins of this folder.
// `mvn -q test -Dtest=Start -Dcode=ABCD1234` (see README): the enroll server, the dashboard and a
// router agent on 127.0.0.1, the App as the manifest makes it with its settings pointed at them,
// MainActivity launched, a code (if given) typed and Enroll tapped, the looper run, a PNG of each
// tab written under target/ and the app's log printed.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService
import ru.quadetix.client.App
import ru.quadetix.client.R
import ru.quadetix.client.store.ConfigStore
import ru.quadetix.client.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Start {
    @Test
    fun run() {
        val code = System.getProperty("code").orEmpty().trim()
        val codes = System.getProperty("codes") ?: code
        EnrollServer(EnrollServer.parseCodes(codes), configDelayMs = 3_000).start().use { enroll ->
            DashboardServer(File("stubs/topology.json")).start().use { dashboard ->
                RouterAgent(2, "kitchen").start().use { agent ->
                    println("stand-ins: enroll ${enroll.url}, dashboard ${dashboard.url}, router agent 127.0.0.1:${agent.port}")
                    val app = pointAt(enroll.url, dashboard.url)
                    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                    if (code.isNotEmpty()) {
                        activity.findViewById<android.widget.EditText>(R.id.codeInput).setText(code)
                        activity.findViewById<android.view.View>(R.id.enrollButton).performClick()
                    }
                    runFor(seconds = (System.getProperty("seconds") ?: "20").toLong())
                    shots(activity)
                    val time = SimpleDateFormat("HH:mm:ss", Locale.ROOT)
                    app.controller.log.value.forEach {
                        println("${time.format(Date(it.timeMs))} ${it.level} ${it.source}: ${it.text}")
                    }
                    enroll.reports.forEach { println("enroll stand-in got a report: $it") }
                }
            }
        }
    }

    companion object {
        /** Points the settings at the stand-ins, then creates the controller anew as a restart would. */
        fun pointAt(enroll: String, dashboard: String): App {
            val app = RuntimeEnvironment.getApplication() as App
            ConfigStore(app).apply {
                serverUrl = enroll
                dashboardUrl = dashboard
            }
            app.onCreate()
            // The user has allowed notifications and the VPN, so a connect needs no dialog.
            shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
            ShadowVpnService.setPrepareResult(null)
            return app
        }

        /** Runs the main looper in step with the clock, so the stand-ins' answers arrive. */
        fun runFor(seconds: Long) {
            repeat((seconds * 10).toInt()) {
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
                Thread.sleep(100)
            }
        }

        private fun shots(activity: MainActivity) {
            val tabs = listOf(R.id.nav_connection to "connection", R.id.nav_network to "network", R.id.nav_log to "log")
            for ((id, name) in tabs) {
                activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav).selectedItemId = id
                shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS)
                val root = activity.window.decorView
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                val file = File("target/screen-$name.png")
                file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screen: ${file.path}")
            }
        }
    }
}
