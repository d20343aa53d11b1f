package ru.quadetix.client

import android.os.Looper
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.quadetix.client.store.ConfigStore
import ru.quadetix.client.tunnel.TunnelService
import stubs.EnrollServer
import stubs.Start

/** What the Robolectric tests share: an enrolled app, waiting on the main looper. */
object Harness {
    /** The app restarted with [config] enrolled, its settings pointed at the given stand-ins. */
    fun enrolledApp(
        enroll: String = "http://127.0.0.1:9",
        dashboard: String = "http://127.0.0.1:9",
        config: String = EnrollServer.clientConfig(200),
    ): App {
        ConfigStore(RuntimeEnvironment.getApplication()).apply {
            saveConfig(config)
            setEnrolled(200, "")
            reportPending = false
        }
        return Start.pointAt(enroll, dashboard)
    }

    /** Runs the main looper in step with the clock until [done] holds; fails after [seconds]. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        repeat(seconds * 20) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(30)
        }
        check(done()) { "not reached in $seconds s" }
    }

    /** The tunnel notification since the last call: null if TunnelService was stopped, else its last text or "". */
    fun notification(): String? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var text: String? = ""
        for (intent in generateSequence { app.nextStartedService }) {
            val service = Robolectric.buildService(TunnelService::class.java, intent).create().startCommand(0, 0).get()
            text = shadowOf(service).lastForegroundNotification.extras.getCharSequence("android.text").toString()
        }
        return if (generateSequence { app.nextStoppedService }.count() > 0) null else text
    }
}
