/*
 * Drives a placed home-screen network widget end to end under Robolectric. A stub dashboard serves
 * the topology file, Harness builds an enrolled app pointed at it, and the widget's views are read
 * through the shadow AppWidgetManager. The test checks the disconnected text and the map bitmap
 * first. It then connects and waits for the subtitle and sparkline, and finally follows the widget
 * button's intent into ToggleActivity twice.
 */
package ru.quadetix.client

import android.appwidget.AppWidgetManager
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.quadetix.client.core.ClientState
import ru.quadetix.client.ui.ToggleActivity
import ru.quadetix.client.widget.NetworkWidget
import stubs.DashboardServer

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @Test
    fun placedWidgetShowsAndToggles() {
        DashboardServer(File("stubs/topology.json")).start().use { dash ->
            val app = Harness.enrolledApp(dashboard = dash.url)
            val c = app.controller
            // The widget is created only after the controller reports DISCONNECTED, so the status
            // text asserted below is the disconnected string.
            Harness.waitFor { c.status.value.state == ClientState.DISCONNECTED }
            val widgets = shadowOf(AppWidgetManager.getInstance(app))
            val v = widgets.getViewFor(widgets.createWidget(NetworkWidget::class.java, R.layout.widget_network))
            fun text(id: Int) = v.findViewById<TextView>(id).text.toString()
            assertEquals(app.getString(R.string.state_disconnected), text(R.id.widget_status))
            val map = v.findViewById<ImageView>(R.id.widget_map).drawable as BitmapDrawable
            assertTrue(map.bitmap.width > 0)

            c.connect()
            // The subtitle must show a latency in milliseconds and two of three online; these
            // counts are fixed here, so they must match what the stub dashboard serves from
            // topology.json.
            val sub = Regex("\\d+ мс · 2 из 3 в сети")
            // Waits with argument 20, unlike the default used elsewhere, until both the subtitle
            // text and the sparkline's visibility have changed after connect.
            Harness.waitFor(20) {
                sub.matches(text(R.id.widget_sub)) && v.findViewById<View>(R.id.widget_spark).visibility == View.VISIBLE
            }
            assertEquals(app.getString(R.string.state_connected_vpn), text(R.id.widget_status))

            // The button's intent opens ToggleActivity: it disconnects, then connects again.
            v.findViewById<View>(R.id.widget_button).performClick()
            val toggle = shadowOf(app).nextStartedActivity
            assertEquals(ToggleActivity::class.java.name, toggle.component?.className)
            // Each buildActivity(...).setup() runs ToggleActivity once with the same intent: the
            // first run is expected to disconnect and the second to connect, so the intent toggles
            // rather than naming a target state.
            Robolectric.buildActivity(ToggleActivity::class.java, toggle).setup()
            Harness.waitFor { c.status.value.state == ClientState.DISCONNECTED }
            Robolectric.buildActivity(ToggleActivity::class.java, toggle).setup()
            Harness.waitFor { c.status.value.state == ClientState.CONNECTED }
        }
    }
}
