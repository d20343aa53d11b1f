/*
 * Robolectric tests of MainActivity's screens and of the formatting helpers. Each test first
 * restarts the app through Start.pointAt (unbound) or Harness.enrolledApp (enrolled), and most
 * then open the window, so the screen is built from that state. Helpers open the top popup menu by
 * tapping its button and pick items through the popup's ListView adapter. The tests cover the
 * connection screen unbound and connected, the log tab's colours, copy and clear, the menu's
 * autostart, about and unbind actions, and the boundaries of Format and StatusText.
 */
package ru.quadetix.client

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.quadetix.client.boot.BootReceiver
import ru.quadetix.client.core.ClientState
import ru.quadetix.client.core.Fault
import ru.quadetix.client.core.Status
import ru.quadetix.client.store.ConfigStore
import ru.quadetix.client.ui.Format
import ru.quadetix.client.ui.MainActivity
import ru.quadetix.client.ui.StatusText
import stubs.Start

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Runs queued main-looper work without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The app restarted, unenrolled, its servers on a closed local port. */
    private fun unbound() = Start.pointAt("http://127.0.0.1:9", "http://127.0.0.1:9")

    private fun window() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Opens the top menu as a tap does; its list holds the visible items. */
    private fun MainActivity.menu(): ListView {
        b.menuButton.performClick()
        idle()
        // The menu is shown in a popup window, and its content view is taken as the ListView of
        // items.
        return shadowOf(application).latestPopupWindow.contentView as ListView
    }

    /** Bind and Unbind as the menu shows them. */
    private fun MainActivity.bindItems() = menu().let { l -> (0 until l.adapter.count).map { (l.adapter.getItem(it) as MenuItem).itemId } }
        .filter { it == R.id.menu_bind || it == R.id.menu_unbind }

    private fun MainActivity.pick(id: Int) {
        val l = menu()
        val i = (0 until l.adapter.count).first { (l.adapter.getItem(it) as MenuItem).itemId == id }
        // Clicks through the list as a tap would, so the activity's item handler runs, then drains
        // the looper.
        l.performItemClick(null, i, l.adapter.getItemId(i))
        idle()
    }

    @Test
    fun unboundShowsCodeFieldAndEnroll() {
        unbound()
        val ui = window().b.screenConnection
        assertEquals(View.VISIBLE, ui.enrollBlock.visibility)
        assertEquals(View.GONE, ui.infoBlock.visibility)
        assertTrue(ui.codeInput.isShown && ui.enrollButton.isShown)
    }

    @Test
    fun connectedShowsStatusHandshakeLatencyAndTraffic() {
        Harness.enrolledApp()
        val a = window()
        val ui = a.b.screenConnection
        ui.connectButton.performClick()
        Harness.waitFor { a.controller.status.value.state == ClientState.CONNECTED }
        assertEquals("Подключено", ui.statusText.text.toString())
        // The handshake is shown as just now, the text agoSec(0) gives.
        val handshake = a.getString(R.string.sub_handshake, Format.agoSec(0))
        Harness.waitFor { ui.statusSub.isShown && ui.statusSub.text.toString() == handshake }
        assertTrue(ui.latencyChip.isShown)
        Harness.waitFor {
            val s = a.controller.tunnel.stats.value!!
            ui.rowTraffic.value.text.toString() ==
                a.getString(R.string.traffic_value, Format.bytes(s.rxBytes), Format.bytes(s.txBytes))
        }
        assertTrue(ui.rowTraffic.root.isShown)
    }

    @Test
    fun logTabColoursCopiesAndClears() {
        val c = unbound().controller
        val a = window()
        a.b.bottomNav.selectedItemId = R.id.nav_log
        // Cleared first, so the log holds only the two notes.
        c.clearLog()
        c.note("медленно", ClientController.SRC_NET, LogLevel.WARN)
        c.note("сбой", ClientController.SRC_WG, LogLevel.ERROR)
        idle()
        val ui = a.b.screenLog
        assertTrue(ui.logText.isShown)
        val text = ui.logText.text as Spanned
        val time = "\\d\\d:\\d\\d:\\d\\d"
        // Each line reads time · source · text, in the order the notes were made.
        assertTrue(text.toString(), Regex("$time · net · медленно\n$time · wg · сбой").matches(text))
        for ((word, colour) in listOf("медленно" to R.color.warning, "сбой" to R.color.danger)) {
            val at = text.indexOf(word)
            val spans = text.getSpans(at, at + word.length, ForegroundColorSpan::class.java)
            // WARN text gets the warning colour and ERROR text the danger colour, each with
            // exactly one span over the word.
            assertEquals(a.getColor(colour), spans.single().foregroundColor)
        }
        ui.copyButton.performClick()
        val clip = a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals(text.toString(), clip.toString())
        ui.clearButton.performClick()
        idle()
        assertTrue(c.log.value.isEmpty() && ui.logText.text.isEmpty())
    }

    @Test
    fun topMenuSwitchesAsksBeforeUnbindAndShowsAbout() {
        val app = Harness.enrolledApp()
        val a = window()
        assertEquals(listOf(R.id.menu_unbind), a.bindItems())

        val receiver = ComponentName(app, BootReceiver::class.java)
        // Autostart toggles the BootReceiver component: the first pick enables it and the second
        // disables it.
        for (state in listOf(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.COMPONENT_ENABLED_STATE_DISABLED)) {
            a.pick(R.id.menu_autostart)
            assertEquals(state, app.packageManager.getComponentEnabledSetting(receiver))
        }

        a.pick(R.id.menu_about)
        val about = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(about, about.contains("0.2.1") && about.contains(app.controller.serial))
        ShadowDialog.getLatestDialog().dismiss()

        a.pick(R.id.menu_unbind)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Harness.waitFor { app.controller.status.value.state == ClientState.UNBOUND }
        val store = ConfigStore(app)
        // After unbind, a fresh store read from disk holds no config and state NONE.
        assertTrue(store.state == ConfigStore.State.NONE && store.loadConfig() == null)
        assertEquals(listOf(R.id.menu_bind), a.bindItems())

        a.pick(R.id.menu_autoconnect)
        // The autoconnect choice survives a restart of the app.
        assertTrue(unbound().controller.autoconnect)
    }

    @Test
    fun formatBoundariesAndErrorTexts() {
        val ctx = unbound()
        assertEquals(
            listOf("0 с назад", "59 с назад", "1 мин назад", "59 мин назад", "1 ч назад", "23 ч назад", "1 д назад"),
            listOf(-5L, 59, 60, 3599, 3600, 86399, 86400).map(Format::agoSec),
        )
        assertEquals(
            listOf("1023 Б", "1.0 КБ", "1.5 КБ", "1.0 МБ", "1.0 ГБ", "1024.0 ГБ"),
            listOf(1023L, 1024, 1536, 1L shl 20, 1L shl 30, 1L shl 40).map(Format::bytes),
        )
        assertEquals("никогда", Format.ago(0, "никогда"))
        fun error(f: Fault?) = StatusText.label(ctx, Status(ClientState.ERROR, f))
        // Silent(120) is 120 seconds, shown as 2 мин назад, while Silent(-1) picks
        // error_silent_never.
        assertEquals(ctx.getString(R.string.error_silent, "2 мин назад"), error(Fault.Silent(120)))
        assertEquals(ctx.getString(R.string.error_silent_never), error(Fault.Silent(-1)))
        // A tunnel fault shows its own message, and a null fault falls back to error_unknown.
        assertEquals("нет маршрута", error(Fault.Tunnel("нет маршрута")))
        assertEquals(ctx.getString(R.string.error_unknown), error(null))
    }
}
