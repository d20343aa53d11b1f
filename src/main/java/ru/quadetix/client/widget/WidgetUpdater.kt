/*
 * Draws the home-screen widget from the client controller's state flows. start() launches two
 * collectors: one feeds tunnel byte counters into the traffic meter, the other reacts to changes
 * in status, network view or enrollment by calling render. render finds the placed widget ids and
 * asks build for one RemoteViews per id. build sizes the map and sparkline bitmaps from the
 * widget's reported dp size, fills in the status texts and wires the click intents. The shown
 * field carries the last drawn state from one render call to the next.
 */
package ru.quadetix.client.widget

import android.app.Application
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.launch
import ru.quadetix.client.ClientController
import ru.quadetix.client.EnrollState
import ru.quadetix.client.R
import ru.quadetix.client.core.ClientState
import ru.quadetix.client.core.MapIds
import ru.quadetix.client.core.MapLayout
import ru.quadetix.client.core.Status
import ru.quadetix.client.core.TrafficMeter
import ru.quadetix.client.ui.Format
import ru.quadetix.client.ui.MainActivity
import ru.quadetix.client.ui.StatusText
import ru.quadetix.client.ui.ToggleActivity

/**
 * Keeps the home-screen widget in step with the client state. It only reads StateFlows.
 * Redraws are throttled to [MIN_INTERVAL_MS] and skipped while the screen is off,
 * unless the state has changed since the last drawing.
 */
class WidgetUpdater(
    private val app: Application,
    private val controller: ClientController,
) {
    /**
     * SupervisorJob keeps a failure in one collector from cancelling the other, and both
     * collectors run on the main dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** null, if we are on a platform without a launcher widget (that is, practically never). */
    private val manager: AppWidgetManager? = AppWidgetManager.getInstance(app)
    private val component = ComponentName(app, NetworkWidget::class.java)
    private val power: PowerManager? = app.getSystemService(PowerManager::class.java)
    private val density = app.resources.displayMetrics.density
    private val layout = MapLayout()

    /** Traffic history for the sparkline, fed from the tunnel stats. */
    val meter = TrafficMeter()

    /** The state we last drew; with the screen off only a change of it forces a redraw. */
    private var shown: ClientState? = null

    fun start() {
        // Each non-null stats sample is stamped with wall-clock millis; a null sample clears the
        // meter, so an old history is never drawn for a new tunnel.
        scope.launch { controller.tunnel.stats.collect { s -> if (s != null) meter.observe(s.rxBytes, s.txBytes, System.currentTimeMillis()) else meter.clear() } }
        scope.launch {
            // The combined values are thrown away: the flow only signals that something changed,
            // and render reads the current values itself. With conflate, emissions arriving during
            // the delay collapse into the latest one, so a burst of changes yields one more render
            // after 5 s rather than a queue.
            combine(controller.status, controller.network.view, controller.enroll) { _, _, _ -> Unit }
                .conflate()
                .collect { render(); delay(MIN_INTERVAL_MS) }
        }
    }

    /**
     * force only bypasses the screen-off skip; a missing manager or no placed widgets still return
     * early.
     */
    fun render(force: Boolean = false) {
        val mng = manager ?: return
        val status = controller.status.value
        try {
            val ids = mng.getAppWidgetIds(component)
            if (ids.isEmpty()) return                                    // nobody has placed the widget — go home
            // Only status.state is compared, so with the screen off a change in latency or routers
            // alone does not redraw. If power is null, isInteractive == false is false and the
            // widget is always drawn.
            if (!force && status.state == shown && power?.isInteractive == false) return
            for (id in ids) mng.updateAppWidget(id, build(mng, id, status))
            // Set only after every widget was updated; if an update throws, shown keeps the older
            // state and the next call redraws.
            shown = status.state
        } catch (e: Exception) {
            Log.w(TAG, "виджет: ${e.javaClass.simpleName}")   // drawing is cosmetic — it does not break the service
        }
    }

    private fun build(mng: AppWidgetManager, id: Int, status: Status): RemoteViews {
        val opts = mng.getAppWidgetOptions(id)
        // A zero option, as before the launcher reports a size, falls back to the defaults.
        val w = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).takeIf { it > 0 } ?: DEFAULT_WIDTH_DP
        val h = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT).takeIf { it > 0 } ?: DEFAULT_HEIGHT_DP

        val state = status.state
        val view = controller.network.view.value
        val snapshot = view.snapshot
        val addr = (controller.enroll.value as? EnrollState.Enrolled)?.config?.addressText

        // a live link from the client to its router is drawn only in standby.
        val router = status.standby?.router?.takeIf { state == ClientState.STANDBY }
        // The link is drawn only if the router also appears in the current snapshot; otherwise the
        // map gets no live links.
        val live = if (router != null && addr != null && snapshot?.router(router) != null) listOf(MapIds.client(addr) to MapIds.router(router)) else emptyList()
        val world = layout.build(snapshot, addr, live)

        val views = RemoteViews(app.packageName, R.layout.widget_network)

        // the map takes the widget height, but no more than a share of its width.
        val mapPx = px(minOf(h - PADDING_DP, (w * MAP_WIDTH_SHARE).toInt()).coerceIn(MAP_MIN_DP, MAP_MAX_DP)).coerceAtMost(MAP_MAX_PX)
        views.setImageViewBitmap(R.id.widget_map, WidgetArt.map(app, world, snapshot, state, router, mapPx))

        // the state (big) + the parameters of the connection (small).
        views.setTextViewText(R.id.widget_status, StatusText.label(app, status))
        views.setTextColor(
            R.id.widget_status,
            ContextCompat.getColor(app, if (state == ClientState.ERROR) R.color.danger else R.color.text_hi),
        )
        // Connected shows latency and an online/total router count, leaving out whichever is
        // unknown.
        val sub = when (state) {
            ClientState.CONNECTED -> listOfNotNull(
                controller.latencyMs.value?.let { Format.ms(it) },
                snapshot?.let { app.getString(R.string.widget_online, it.routers.count { r -> r.online }, it.routers.size) },
            ).joinToString(" · ")
            ClientState.STANDBY -> StatusText.standbySub(app, status)
            else -> ""
        }
        views.setTextViewText(R.id.widget_sub, sub)
        views.setViewVisibility(R.id.widget_sub, if (sub.isEmpty()) View.GONE else View.VISIBLE)

        // the sparkline is only when connected and there is already something to draw; the width is what is left beside the map.
        if (controller.tunnel.stats.value != null && !meter.isEmpty) {
            // mapPx is in pixels and is divided by the density. Example at density 2.75:
            // 250 - 16 - 258/2.75 - 20 = 121 dp, inside 80..220.
            val sparkW = px((w - PADDING_DP - (mapPx / density).toInt() - SPARK_INSET_DP).coerceIn(SPARK_MIN_DP, SPARK_MAX_DP))
            views.setImageViewBitmap(R.id.widget_spark, WidgetArt.sparkline(app, meter, sparkW, px(SPARK_HEIGHT_DP)))
            views.setViewVisibility(R.id.widget_spark, View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.widget_spark, View.GONE)
        }

        // every state other than connected, standby or connecting means "press to connect".
        views.setImageViewBitmap(R.id.widget_button, WidgetArt.button(app, state, px(BUTTON_DP)))
        views.setContentDescription(
            R.id.widget_button,
            app.getString(
                when (state) {
                    ClientState.CONNECTED, ClientState.STANDBY, ClientState.CONNECTING -> R.string.disconnect
                    else -> R.string.connect
                },
            ),
        )

        // the button toggles the connection, the rest of the widget opens the app.
        val openApp = PendingIntent.getActivity(app, 0, Intent(app, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val toggle = PendingIntent.getActivity(app, 0, Intent(app, ToggleActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // A tap anywhere on the view with id android.R.id.background opens the main activity; the
        // button's own handler takes taps on the button.
        views.setOnClickPendingIntent(android.R.id.background, openApp)
        views.setOnClickPendingIntent(R.id.widget_button, toggle)
        return views
    }

    /**
     * Truncates toward zero, so 94 dp at density 2.75 gives 258, not 259.
     */
    private fun px(dp: Int): Int = (dp * density).toInt()

    private companion object {
        const val TAG = "WidgetUpdater"
        // The pause after each render in the collector, which sets the throttle.
        const val MIN_INTERVAL_MS = 5_000L
        const val DEFAULT_WIDTH_DP = 250
        const val DEFAULT_HEIGHT_DP = 110
        const val PADDING_DP = 16
        const val BUTTON_DP = 48
        const val MAP_MIN_DP = 72
        const val MAP_MAX_DP = 240
        // Caps the map bitmap in pixels whatever the density, so a large widget on a dense screen
        // still gets at most a 640 px bitmap.
        const val MAP_MAX_PX = 640
        const val SPARK_INSET_DP = 20
        const val SPARK_MIN_DP = 80
        const val SPARK_MAX_DP = 220
        const val SPARK_HEIGHT_DP = 36
        // The map may take at most this share of the widget width, leaving room for the texts and
        // the sparkline.
        const val MAP_WIDTH_SHARE = 0.42f

    }
}
