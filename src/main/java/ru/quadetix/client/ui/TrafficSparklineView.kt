/*
 * Draws tunnel throughput as a sparkline. observe feeds cumulative rx/tx counters with a
 * wall-clock time into a TrafficMeter and redraws, clear empties the meter, and onDraw paints the
 * bitmap WidgetArt.sparkline builds at the view's size.
 */
package ru.quadetix.client.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import ru.quadetix.client.core.TrafficMeter
import ru.quadetix.client.widget.WidgetArt

/** График скорости туннеля — тот же спарклайн, что у виджета. */
class TrafficSparklineView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val meter = TrafficMeter()

    /** Кумулятивные счётчики туннеля. */
    fun observe(rx: Long, tx: Long) {
        meter.observe(rx, tx, System.currentTimeMillis())
        invalidate()
    }

    fun clear() {
        meter.clear()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn before layout gives a size, or while the meter has nothing to plot.
        if (width == 0 || height == 0 || meter.isEmpty) return
        canvas.drawBitmap(WidgetArt.sparkline(context, meter, width, height), 0f, 0f, null)
    }
}
