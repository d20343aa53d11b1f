/*
 * An interactive network map. setData rebuilds node positions through MapLayout, feeds the current
 * link set to LinkMemory so that vanished links can fade out, and marks the cached WidgetArt
 * bitmap dirty. onDraw paints the fading dashed links under that bitmap, then the selection ring,
 * labels, the traffic rate, a caption and a wrapping legend. measureMap recomputes the
 * node-to-pixel mapping that WidgetArt.map uses, and onTouchEvent calls it too, so touches land
 * where nodes are drawn. A touch that stays within slop selects the nearest node and notifies the
 * listener. A drag moves any non-VPS node and runs settleStep on each animation frame, with the
 * dragged node pinned, until the layout settles or a frame cap is reached.
 */
package ru.quadetix.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import androidx.core.content.ContextCompat

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

import ru.quadetix.client.R
import ru.quadetix.client.core.ClientState
import ru.quadetix.client.core.LinkMemory
import ru.quadetix.client.core.MapIds
import ru.quadetix.client.core.MapLayout
import ru.quadetix.client.core.MapNode
import ru.quadetix.client.core.NetworkSnapshot
import ru.quadetix.client.core.StandbyInfo
import ru.quadetix.client.core.TrafficMeter
import ru.quadetix.client.tunnel.TunnelStats
import ru.quadetix.client.widget.WidgetArt

/**
 * Карта сети на вкладке «Сеть»: та же картинка, что у виджета, плюс выбор и перетаскивание
 * узлов, угасающие пропавшие радиолинки, подписи, скорость туннеля и легенда.
 */
class NetworkMapView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /** Состояние роутера, как его рисует карта. */
    enum class RouterStatus { OK, WARN, RADIO, ERR }

    /**
     * Owns the node positions; nodes holds the list that build returned.
     */
    private val layout = MapLayout()
    private val linkMemory = LinkMemory()
    /**
     * Turns cumulative byte counters into per-second rates.
     */
    private val meter = TrafficMeter()
    private val d = resources.displayMetrics.density
    /**
     * The pixel distance a finger may travel before a touch counts as a drag.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop

    private var nodes: List<MapNode> = layout.nodes
    private var snapshot: NetworkSnapshot? = null
    private var connected = false
    private var standby: StandbyInfo? = null
    private var traffic: String? = null
    private var listener: ((MapNode?) -> Unit)? = null

    /** Узел, выбранный касанием; null — ничего не выбрано. */
    var selected: MapNode? = null
        private set

    // Картинка виджета пересобирается только при смене данных, позиций или размера.
    private var art: Bitmap? = null
    /**
     * Set by any change to data, positions or size, and cleared when onDraw rebuilds the bitmap.
     */
    private var dirty = true

    // Геометрия WidgetArt.map: центр, размер узла, пикселей на единицу раскладки.
    private var cx = 0f
    private var cy = 0f
    private var node = 0f
    /**
     * Pixels per layout unit; set by measureMap.
     */
    private var scale = 1f

    /**
     * Id of the node under the finger; null when the touch began off any node or on the VPS.
     */
    private var dragId: String? = null
    private var moved = false
    private var downX = 0f
    private var downY = 0f
    /**
     * The number of settle frames since the last settle() call.
     */
    private var frames = 0
    /**
     * True while settleStep is posted, so settle() never posts it twice.
     */
    private var settling = false

    private val dashed = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 1.6f * d
        pathEffect = DashPathEffect(floatArrayOf(3f * d, 3f * d), 0f)
    }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2f * d }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10f * d }

    /** Шаг успокоения раскладки: до [MapLayout.SETTLE_EPS] или [MapLayout.SETTLE_FRAMES] кадров. */
    private val settleStep = object : Runnable {
        override fun run() {
            // Pins the dragged node so it stays under the finger; after release dragId is null and
            // every node moves.
            val shift = layout.step(MapLayout.SETTLE_ITERATIONS, MapLayout.SETTLE_TEMP, pinned = dragId)
            dirty = true
            invalidate()
            // Stops once the shift falls below SETTLE_EPS. Because of short-circuiting, frames is
            // incremented only on frames that still move, so at most SETTLE_FRAMES of them run per
            // settle() call.
            settling = shift >= MapLayout.SETTLE_EPS && ++frames < MapLayout.SETTLE_FRAMES
            if (settling) postOnAnimation(this)
        }
    }

    fun setData(snapshot: NetworkSnapshot?, ownAddress: String?, connected: Boolean, standby: StandbyInfo?) {
        this.snapshot = snapshot
        this.connected = connected
        this.standby = standby
        // В дежурстве своя нода привязана к своему роутеру, как на виджете.
        val router = standby?.router?.takeIf { snapshot?.router(it) != null }
        val anchors = if (router != null && ownAddress != null) {
            listOf(MapIds.client(ownAddress) to MapIds.router(router))
        } else emptyList()
        nodes = layout.build(snapshot, ownAddress, anchors)
        val links = snapshot?.links.orEmpty()
        // Each link key maps to its pair of router node ids, stamped with the current time, so
        // LinkMemory can spot links missing since the previous update.
        linkMemory.update(links.associate { it.key to (MapIds.router(it.from) to MapIds.router(it.to)) }, System.currentTimeMillis())
        // The selection is matched by id, so it survives a rebuild. If the node is gone, selected
        // becomes null without invoking the listener.
        selected = selected?.let { s -> nodes.firstOrNull { it.id == s.id } }
        dirty = true
        invalidate()
    }

    fun setOnNodeSelected(listener: (MapNode?) -> Unit) {
        this.listener = listener
    }

    /** Уровень роутера [num] в текущем снимке; null — нет снимка или такого роутера. */
    fun routerStatus(num: Int): RouterStatus? {
        val s = snapshot ?: return null
        // The level is mapped by enum name, so RouterStatus constants must keep the same names as
        // the level values, or valueOf throws.
        return s.router(num)?.let { RouterStatus.valueOf(s.level(it).name) }
    }

    /** Текущая скорость туннеля у своей ноды; null убирает её. */
    fun setTraffic(stats: TunnelStats?) {
        // Null stats reset the meter, so the next observation does not compute a rate against
        // stale counts.
        if (stats == null) meter.clear() else meter.observe(stats.rxBytes, stats.txBytes, System.currentTimeMillis())
        // Rates are truncated to whole bytes per second before formatting; for example, 1536
        // becomes "1.5 КБ/с".
        traffic = stats?.let {
            "↓ ${Format.bytes(meter.rateRx().toLong())}/с ↑ ${Format.bytes(meter.rateTx().toLong())}/с"
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val side = min(width, height)
        if (side <= 0) return
        // The mapping is recomputed on every draw, because the view size and the node extents can
        // both change.
        measureMap(side)
        val now = System.currentTimeMillis()

        // Пропавшие радиолинки — под картинкой, пунктиром, угасая.
        val lost = linkMemory.lost(now)
        for (l in lost) {
            // A lost link whose endpoints are not in the current node list is skipped.
            val a = nodes.firstOrNull { it.id == l.a } ?: continue
            val b = nodes.firstOrNull { it.id == l.b } ?: continue
            dashed.color = col(R.color.text_lo)
            // LinkMemory's alpha, from 0 to 1, is scaled to 0 to 255.
            dashed.alpha = (linkMemory.alpha(l, now) * 255).toInt()
            canvas.drawLine(px(a), py(a), px(b), py(b), dashed)
        }

        // The bitmap is also rebuilt when side no longer matches its width, as after a resize.
        if (dirty || art?.width != side) {
            art = WidgetArt.map(context, nodes, snapshot, state(), standby?.router, side)
            dirty = false
        }
        art?.let { canvas.drawBitmap(it, cx - side / 2f, cy - side / 2f, null) }

        selected?.let { s ->
            ring.color = col(R.color.accent)
            // The selection ring is drawn at 1.7 times the node size, outside the node drawn in
            // the bitmap.
            canvas.drawCircle(px(s), py(s), node * 1.7f, ring)
        }

        // Подписи под роутерами и клиентами; под своей нодой — ещё и скорость.
        text.textAlign = Paint.Align.CENTER
        for (n in nodes) {
            // Kinds not listed get no label and are skipped.
            val r = when {
                n.kind == MapNode.Kind.ROUTER -> node
                n.kind == MapNode.Kind.CLIENT && n.isSelf -> node * 0.75f
                n.kind == MapNode.Kind.CLIENT -> node * 0.5f
                else -> continue
            }
            // The label baseline sits below the node's edge by 1.2 times the text size.
            val y = py(n) + r + text.textSize * 1.2f
            text.color = col(if (n.isSelf) R.color.text_hi else R.color.text_mid)
            canvas.drawText(n.label, px(n), y, text)
            // The rate appears only under the self node, and only while setTraffic last received
            // non-null stats.
            if (n.isSelf) traffic?.let {
                text.color = col(R.color.accent)
                canvas.drawText(it, px(n), y + text.textSize * 1.3f, text)
            }
        }

        // Standby takes precedence over the disconnected caption; when connected, no caption is
        // drawn.
        val caption = when {
            standby != null -> R.string.map_lan
            !connected -> R.string.map_disconnected
            else -> null
        }
        if (caption != null) {
            text.color = col(R.color.text_mid)
            canvas.drawText(context.getString(caption), width / 2f, text.textSize * 1.6f, text)
        }

        legend(canvas, lost.isNotEmpty())
        // Redraws continue each frame until every lost link has faded out.
        if (lost.isNotEmpty()) postInvalidateOnAnimation()
    }

    /** Легенда внизу: кружок — узел, черта — линия; строки переносятся по ширине. */
    private fun legend(canvas: Canvas, lost: Boolean) {
        // Each item is a label, a colour, and whether its swatch is a line rather than a dot.
        val items = buildList {
            add(Triple(R.string.legend_you, R.color.accent, false))
            add(Triple(R.string.legend_online, R.color.success, false))
            add(Triple(R.string.legend_no_radio, R.color.warning, false))
            add(Triple(R.string.legend_radio_only, R.color.info, false))
            add(Triple(R.string.legend_offline, R.color.danger, false))
            add(Triple(R.string.legend_client, R.color.client, false))
            add(Triple(R.string.legend_vpn, R.color.success, true))
            add(Triple(R.string.legend_radio, R.color.info, true))
            if (lost) add(Triple(R.string.legend_lost, R.color.text_lo, true))
        }
        val pad = 8f * d
        val row = 14f * d
        text.textAlign = Paint.Align.LEFT
        // Called twice: with null it only counts rows, and with a top it draws. An item wraps when
        // it would cross the right padding, unless it is first on its row. Each item takes a 14 dp
        // swatch, its text and 10 dp of spacing.
        fun flow(top: Float?): Int {
            var x = pad
            var rows = 0
            for ((res, c, isLine) in items) {
                val label = context.getString(res)
                val w = 14f * d + text.measureText(label)
                if (x > pad && x + w > width - pad) { x = pad; rows++ }
                if (top != null) {
                    val y = top + rows * row
                    fill.color = col(c)
                    if (isLine) canvas.drawRect(x, y - 4f * d, x + 10f * d, y - 2.5f * d, fill)
                    else canvas.drawCircle(x + 4f * d, y - 3.5f * d, 4f * d, fill)
                    text.color = col(R.color.text_mid)
                    canvas.drawText(label, x + 14f * d, y, text)
                }
                x += w + 10f * d
            }
            return rows + 1
        }
        // The top is chosen so that the last row's baseline sits at height - pad; for example, two
        // rows start at height - pad - row.
        flow(height - pad - (flow(null) - 1) * row)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // The geometry is refreshed here as well, so touches match the drawing even before the
        // first onDraw.
        measureMap(min(width, height))
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x
                downY = e.y
                moved = false
                // VPS nodes cannot be dragged. Claiming the gesture stops a scrolling parent from
                // taking it over mid-drag.
                dragId = hit(e.x, e.y)?.takeIf { it.kind != MapNode.Kind.VPS }?.id
                if (dragId != null) parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Once the slop is exceeded, moved stays true for the rest of the gesture.
                if (hypot(e.x - downX, e.y - downY) > slop) moved = true
                val id = dragId
                if (moved && id != null) {
                    // Converts pixels to layout units, the inverse of px and py.
                    layout.moveTo(id, ((e.x - cx) / scale).toDouble(), ((e.y - cy) / scale).toDouble())
                    settle()
                }
            }
            MotionEvent.ACTION_UP -> {
                // A tap replaces the selection; a tap on empty space gives null, which clears it.
                if (!moved) {
                    selected = hit(e.x, e.y)
                    performClick()
                    invalidate()
                    listener?.invoke(selected)
                }
                release()
            }
            // A cancelled gesture changes no selection, but still settles a node that was being
            // dragged.
            MotionEvent.ACTION_CANCEL -> release()
        }
        // Returning true keeps the view receiving the rest of the gesture.
        return true
    }

    /**
     * ACTION_UP calls this, so the accessibility click event fires on taps.
     */
    override fun performClick(): Boolean = super.performClick()

    override fun onDetachedFromWindow() {
        // Pending settle steps are dropped after detach. settling is reset so that a later
        // settle() posts again.
        removeCallbacks(settleStep)
        settling = false
        super.onDetachedFromWindow()
    }

    /** Отпускание: перетащенный узел освобождается, остальные досчитываются без закрепления. */
    private fun release() {
        // Only a gesture that dragged a node triggers a final settle, now with nothing pinned.
        val dragged = moved && dragId != null
        dragId = null
        if (dragged) settle()
    }

    private fun settle() {
        // frames is reset on every call, so each drag move renews the settle frame budget.
        frames = 0
        dirty = true
        invalidate()
        if (!settling) {
            settling = true
            postOnAnimation(settleStep)
        }
    }

    /** Ближайший узел в радиусе касания (не меньше самого узла). */
    private fun hit(x: Float, y: Float): MapNode? {
        val n = nodes.minByOrNull { hypot(px(it) - x, py(it) - y) } ?: return null
        // The touch radius is the larger of 24 dp and the node size; at density 2 with 30 px
        // nodes, that is 48 px.
        return n.takeIf { hypot(px(n) - x, py(n) - y) <= max(TOUCH_DP * d, node) }
    }

    /** Та же привязка узел → пиксель, что в WidgetArt.map, с картинкой по центру вида. */
    private fun measureMap(side: Int) {
        cx = width / 2f
        cy = height / 2f
        // Nodes are 7.5% of side. The radius is the largest |x| or |y|, but at least 1. For
        // example, side 400, node 30 and radius 2 give a scale of (200 - 42) / 2 = 79 px per unit.
        node = side * 0.075f
        val radius = nodes.maxOfOrNull { max(abs(it.x), abs(it.y)) }?.coerceAtLeast(1.0) ?: 1.0
        scale = ((side / 2f - node * 1.4f) / radius).toFloat()
    }

    private fun px(n: MapNode) = cx + (n.x * scale).toFloat()
    private fun py(n: MapNode) = cy + (n.y * scale).toFloat()

    private fun state() = when {
        // Connected wins over standby, so the bitmap shows CONNECTED even when standby data is
        // present.
        connected -> ClientState.CONNECTED
        standby != null -> ClientState.STANDBY
        else -> ClientState.DISCONNECTED
    }

    private fun col(res: Int) = ContextCompat.getColor(context, res)

    private companion object {
        const val TOUCH_DP = 24f
    }
}
