/*
 * Draws three widget bitmaps on an Android Canvas: a network map, a state-coloured round button
 * and a two-series traffic sparkline. Each public function allocates its own ARGB_8888 bitmap,
 * sizes strokes and dashes in dp via the display density, and returns the bitmap without keeping
 * state between calls. In the map, drawing order sets the layering: range ring, then links, then
 * nodes on top. Links and nodes reuse a few mutable Paint objects, so every draw step first sets
 * the paint fields it needs. Colours come from resources through col, and tone greys them out when
 * the client is neither connected nor on standby.
 */
package ru.quadetix.client.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface

import androidx.core.content.ContextCompat

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

import ru.quadetix.client.R
import ru.quadetix.client.core.ClientState
import ru.quadetix.client.core.MapIds
import ru.quadetix.client.core.MapNode
import ru.quadetix.client.core.NetworkJson
import ru.quadetix.client.core.NetworkSnapshot
import ru.quadetix.client.core.RadioLink
import ru.quadetix.client.core.RouterLevel
import ru.quadetix.client.core.TrafficMeter

/** Canvas-отрисовка картинок виджета: карта сети, кнопка, спарклайн. */
object WidgetArt {

    /**
     * Lowest vertical full-scale value for the sparkline, so small traffic does not stretch to
     * full height; with vmax 1024, a value of 512 reaches half height.
     */
    private const val MIN_SCALE = 1024f

    /** Карта сети: VPS — шестиугольник, роутеры — кольца с номером, клиенты — точки;
     *  между ними туннели к VPS и радиолинки между роутерами. */
    fun map(
        ctx: Context, nodes: List<MapNode>, snapshot: NetworkSnapshot?,
        state: ClientState, standbyRouter: Int?, side: Int,
    ): Bitmap {
        val bmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val d = ctx.resources.displayMetrics.density
        // Only CONNECTED and STANDBY count as live; otherwise tone turns every state colour into
        // text_lo.
        val live = state == ClientState.CONNECTED || state == ClientState.STANDBY

        val cx = side / 2f
        val cy = side / 2f
        // Base node radius, 7.5% of the side; every node, halo and label size is a multiple of it.
        val node = side * 0.075f
        // Масштаб топологии под самую дальнюю ноду — ничего не выходит за сетку.
        val radius = nodes.maxOf { max(abs(it.x), abs(it.y)) }.coerceAtLeast(1.0)
        // Keeps 1.4 node radii of margin at the edge: with side 400, node is 30, and a farthest
        // coordinate of 2.0 gives scale (200 − 42) / 2 = 79, placing that node 158 px from the
        // centre.
        val scale = ((side / 2f - node * 1.4f) / radius).toFloat()
        // Maps node id to pixel position; a duplicate id keeps the last node's position.
        val pos = HashMap<String, PointF>(nodes.size.coerceAtLeast(16))
        nodes.forEach { pos[it.id] = PointF(cx + (it.x * scale).toFloat(), cy + (it.y * scale).toFloat()) }

        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
        val dash = DashPathEffect(floatArrayOf(3f * d, 3f * d), 0f)

        // Сетка дальности.
        linePaint.color = col(ctx, R.color.border)
        linePaint.strokeWidth = d
        linePaint.pathEffect = dash
        // Range ring at topology distance 1.0, dashed with the 3 dp pattern set just above.
        c.drawCircle(cx, cy, scale * 1.0f, linePaint)

        // Skips the link silently when either end has no position. Colour is set before alpha
        // because setting a colour also replaces alpha; width and dash are reset each call because
        // linePaint is shared.
        fun drawLink(a: String, b: String, color: Int, widthDp: Float, alpha: Int, dashed: Boolean) {
            val pa = pos[a] ?: return
            val pb = pos[b] ?: return
            linePaint.color = color
            linePaint.alpha = alpha
            linePaint.strokeWidth = widthDp * d
            linePaint.pathEffect = if (dashed) dash else null
            c.drawLine(pa.x, pa.y, pb.x, pb.y, linePaint)
        }

        snapshot?.let { snap ->
            // Туннели VPS → роутер: живой — сплошной, недавний хендшейк — пунктиром.
            snap.routers.forEach { r ->
                val handshakeAgo = r.handshakeAgo
                when {
                    // A live WireGuard tunnel is drawn solid. Otherwise a handshake younger than
                    // STALE_SEC gives a dashed warning line, and anything older or missing draws
                    // no tunnel.
                    r.wgAlive -> drawLink(MapIds.VPS, MapIds.router(r.num), tone(live, ctx, R.color.success), 1.2f, 176, false)
                    handshakeAgo != null && handshakeAgo < NetworkJson.STALE_SEC ->
                        drawLink(MapIds.VPS, MapIds.router(r.num), tone(live, ctx, R.color.warning), 1.2f, 176, true)
                }
            }
            // Радио между роутерами; неподтверждённые — пунктиром.
            snap.links.forEach { l ->
                drawLink(MapIds.router(l.from), MapIds.router(l.to),
                    if (live) radioColor(ctx, l) else col(ctx, R.color.text_lo), 1.6f, 255, !l.confirmed)
            }
        }

        // The first node flagged isSelf is excluded from the dashed client links and gets its own
        // emphasized link below.
        val self = nodes.firstOrNull { it.isSelf }
        // Остальные онлайн-клиенты — пунктир к VPS.
        snapshot?.clients?.forEach { cl ->
            if (cl.online && cl.id != self?.id) {
                drawLink(MapIds.VPS, cl.id, tone(live, ctx, R.color.client), 1.0f, 128, true)
            }
        }

        // Своя нода: линия к резервному роутеру или к VPS по состоянию.
        if (self != null) {
            // Standby only draws to the router if that router is actually on the map; otherwise
            // control falls through to the CONNECTED check or the grey dashed line.
            val standbyId = standbyRouter?.let { MapIds.router(it) }?.takeIf { pos.containsKey(it) }
            if (state == ClientState.STANDBY && standbyId != null) {
                drawLink(standbyId, self.id, col(ctx, R.color.info), 2.4f, 255, false)
            } else if (state == ClientState.CONNECTED) {
                drawLink(MapIds.VPS, self.id, col(ctx, R.color.accent), 2.4f, 255, false)
            } else {
                drawLink(MapIds.VPS, self.id, col(ctx, R.color.text_lo), 1.0f, 176, true)
            }
        }

        // Ноды поверх линий.
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        val hex = Path()
        // Positions exist for every node since pos was filled from the same list, so getValue does
        // not miss here.
        nodes.forEach { n ->
            val p = pos.getValue(n.id)
            when (n.kind) {
                MapNode.Kind.VPS -> {
                    val r = node * 1.15f
                    hex.reset()
                    for (i in 0 until 6) {
                        // Starting at −90° puts the first vertex straight up, because screen y
                        // grows downward, giving a point-up hexagon 1.15 node radii across.
                        val a = Math.toRadians(-90.0 + i * 60.0)
                        val x = p.x + cos(a).toFloat() * r
                        val y = p.y + sin(a).toFloat() * r
                        if (i == 0) hex.moveTo(x, y) else hex.lineTo(x, y)
                    }
                    hex.close()
                    fill.color = col(ctx, R.color.bg_elevated)
                    c.drawPath(hex, fill)
                    ring.color = tone(live, ctx, R.color.accent)
                    ring.strokeWidth = 1.6f * d
                    c.drawPath(hex, ring)
                    fill.color = tone(live, ctx, R.color.accent)
                    c.drawCircle(p.x, p.y, r * 0.3f, fill)
                }
                MapNode.Kind.ROUTER -> {
                    // A router without router data, or a map without a snapshot, is shown as ERR.
                    val level = n.router?.let { snapshot?.level(it) } ?: RouterLevel.ERR
                    val ringCol = tone(live, ctx, when (level) {
                        RouterLevel.OK -> R.color.success
                        RouterLevel.WARN -> R.color.warning
                        RouterLevel.RADIO -> R.color.info
                        RouterLevel.ERR -> R.color.danger
                    })
                    // The translucent halo (alpha 48, 1.5 node radii) marks only healthy or
                    // degraded routers while live; alpha is set after the colour for the same
                    // reason as in drawLink.
                    if (live && level != RouterLevel.ERR) {
                        fill.color = ringCol; fill.alpha = 48
                        c.drawCircle(p.x, p.y, node * 1.5f, fill)
                    }
                    fill.color = col(ctx, R.color.bg_elevated)
                    c.drawCircle(p.x, p.y, node, fill)
                    ring.color = ringCol
                    ring.strokeWidth = 1.8f * d
                    c.drawCircle(p.x, p.y, node, ring)
                    val label = n.router?.num?.toString() ?: ""
                    text.color = col(ctx, if (live) R.color.text_hi else R.color.text_mid)
                    // Three-digit numbers shrink to 0.85 of the node radius so they stay inside
                    // the ring.
                    text.textSize = node * if (label.length >= 3) 0.85f else 1.1f
                    // Vertically centres text: ascent is negative, so with ascent −30 and descent
                    // 8 the baseline moves down 11 px from the centre.
                    c.drawText(label, p.x, p.y - (text.ascent() + text.descent()) / 2f, text)
                }
                MapNode.Kind.CLIENT -> if (n.isSelf) {
                    fill.color = tone(live, ctx, R.color.accent)
                    c.drawCircle(p.x, p.y, node * 0.75f, fill)
                    ring.color = col(ctx, if (live) R.color.text_hi else R.color.text_mid)
                    ring.strokeWidth = 1.4f * d
                    c.drawCircle(p.x, p.y, node * 0.75f, ring)
                } else {
                    fill.color = tone(live, ctx, R.color.client)
                    // Offline clients are drawn at alpha 112 instead of fully opaque.
                    fill.alpha = if (n.client?.online == true) 255 else 112
                    c.drawCircle(p.x, p.y, node * 0.5f, fill)
                }
            }
        }
        return bmp
    }

    private fun radioColor(ctx: Context, l: RadioLink): Int {
        // A missing or non-positive RTT falls back to the link metric. For example, RTT 120 is
        // under 250 and gives warning, while no RTT with metric 200 also gives warning.
        val rtt = l.rtt ?: 0.0
        val res = if (rtt > 0) when {
            rtt < 30 -> R.color.info
            rtt < 100 -> R.color.info_soft
            rtt < 250 -> R.color.warning
            else -> R.color.danger
        } else when {
            l.metric < 150 -> R.color.info
            l.metric < 300 -> R.color.warning
            else -> R.color.danger
        }
        return col(ctx, res)
    }

    /**
     * Returns the given colour when live, otherwise the dim text_lo colour.
     */
    private fun tone(live: Boolean, ctx: Context, on: Int) = col(ctx, if (live) on else R.color.text_lo)

    // ── Кнопка привязывания: фон + бордер по цвету состояния + иконка ──

    fun button(ctx: Context, state: ClientState, size: Int): Bitmap {
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val d = ctx.resources.displayMetrics.density
        val cx = size / 2f
        val cy = size / 2f
        val stroke = 2.5f * d
        // A 1 dp inset keeps the ring's antialiased outer edge inside the bitmap.
        val r = cx - d

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        paint.color = col(ctx, R.color.bg_elevated)
        // The fill stops 1.8 strokes inside r, leaving a visible gap between the background disc
        // and the ring.
        c.drawCircle(cx, cy, r - stroke * 1.8f, paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        paint.color = col(ctx, when (state) {
            ClientState.CONNECTED -> R.color.success
            ClientState.STANDBY -> R.color.info
            ClientState.CONNECTING -> R.color.accent
            ClientState.ERROR -> R.color.danger
            ClientState.WAITING -> R.color.warning
            ClientState.DISCONNECTED -> R.color.text_mid
            ClientState.UNBOUND -> R.color.text_lo
        })
        // A stroke is centred on its path, so radius r − stroke/2 puts the ring's outer edge
        // exactly at r.
        c.drawCircle(cx, cy, r - stroke / 2f, paint)

        paint.style = Paint.Style.FILL
        paint.color = col(ctx, when (state) {
            // Unbound and waiting states draw a dim glyph; every other state uses bright text_hi.
            ClientState.UNBOUND, ClientState.WAITING -> R.color.text_lo
            else -> R.color.text_hi
        })
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        val glyph = size * 0.17f
        when (state) {
            // Connecting and connected both show a rounded square 1.2 glyph units wide.
            ClientState.CONNECTING, ClientState.CONNECTED -> c.drawRoundRect(RectF(cx - glyph * 0.6f, cy - glyph * 0.6f, cx + glyph * 0.6f, cy + glyph * 0.6f), glyph * 0.15f, glyph * 0.15f, paint)
            ClientState.STANDBY -> {
                // Standby shows two rounded vertical bars separated by 2 × gap around the centre.
                val h = glyph * 0.65f
                val w = glyph * 0.42f
                val gap = glyph * 0.18f
                c.drawRoundRect(RectF(cx - gap - w, cy - h, cx - gap, cy + h), glyph * 0.1f, glyph * 0.1f, paint)
                c.drawRoundRect(RectF(cx + gap, cy - h, cx + gap + w, cy + h), glyph * 0.1f, glyph * 0.1f, paint)
            }
            ClientState.DISCONNECTED -> {
                // Filling and stroking at 1 dp slightly fattens the right-pointing triangle.
                paint.style = Paint.Style.FILL_AND_STROKE
                paint.strokeWidth = d
                val tri = Path().apply {
                    moveTo(cx - glyph * 0.45f, cy - glyph * 0.65f)
                    lineTo(cx + glyph * 0.7f, cy)
                    lineTo(cx - glyph * 0.45f, cy + glyph * 0.65f)
                    close()
                }
                c.drawPath(tri, paint)
            }
            else -> {
                // Незамкнутая дуга с чертой сверху.
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 2f * d
                // The arc starts at −60° and sweeps 300°, leaving a 60° opening centred on the
                // top, through which the vertical bar is drawn.
                c.drawArc(RectF(cx - glyph, cy - glyph, cx + glyph, cy + glyph), -60f, 300f, false, paint)
                c.drawLine(cx, cy - glyph * 1.05f, cx, cy - glyph * 0.15f, paint)
            }
        }
        return bmp
    }

    // ── Спарклайн скорости: две серии (↓, ↑) с залитой площадью ──

    fun sparkline(ctx: Context, meter: TrafficMeter, w: Int, h: Int): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val d = ctx.resources.displayMetrics.density
        val now = System.currentTimeMillis()
        // Destructures the meter's received and sent series; NaN entries mark gaps in the history.
        val (rx, tx) = meter.series(now, TrafficMeter.BINS, TrafficMeter.BIN_MS)
        // Общий максимум обеих серий — общая шкала, чтобы ↓/↑ читались относительно друг друга.
        var vmax = MIN_SCALE
        rx.forEach { v -> if (!v.isNaN()) vmax = maxOf(vmax, v) }
        tx.forEach { v -> if (!v.isNaN()) vmax = maxOf(vmax, v) }
        // The baseline sits 1 dp above the bottom and the top of the range is 2 dp below the top
        // edge.
        val floor = h - d
        val ceil = 2f * d

        val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1.5f * d
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

        // Нулевая линия цветом границы.
        line.color = ContextCompat.getColor(ctx, R.color.border)
        c.drawLine(0f, floor, w.toFloat(), floor, line)

        fun series(vals: FloatArray, argb: Int, alpha: Int) {
            // Spreads points edge to edge; a single-value series gets step w and is drawn at x =
            // 0.
            val step = w.toFloat() / (vals.size - 1).coerceAtLeast(1)
            val lp = Path()
            val ap = Path()
            var open = false
            var lastX = 0f
            var startX = 0f
            vals.forEachIndexed { i, v ->
                if (v.isNaN()) {
                    // Разрыв истории замыкает текущий сегмент — не рисуем мост через дыру.
                    if (open) {
                        ap.lineTo(lastX, floor)
                        ap.lineTo(startX, floor)
                        ap.close()
                        open = false
                    }
                    return@forEachIndexed
                }
                val x = i * step
                // Maps a value linearly between floor and ceil, clamped: with h 40 and density 2
                // (floor 38, ceil 4), half of vmax lands at y = 21.
                val y = floor - (floor - ceil) * (v / vmax).coerceIn(0f, 1f)
                if (!open) {
                    // A new segment starts the line with moveTo, so points after a gap never join
                    // the previous segment; the area starts from the baseline.
                    lp.moveTo(x, y); ap.moveTo(x, floor); ap.lineTo(x, y)
                    startX = x; open = true
                } else {
                    lp.lineTo(x, y); ap.lineTo(x, y)
                }
                lastX = x
            }
            if (open) {
                // Closes the last open segment down to the baseline so the fill covers only the
                // span that has data.
                ap.lineTo(lastX, floor); ap.lineTo(startX, floor); ap.close()
            }
            // Alpha is applied after the colour, which carries its own alpha; the line colour then
            // restores full opacity for the stroke.
            fill.color = argb; fill.alpha = alpha
            c.drawPath(ap, fill)
            line.color = argb
            c.drawPath(lp, line)
        }

        // Download is drawn first with the stronger fill, and upload is drawn over it.
        series(rx, ContextCompat.getColor(ctx, R.color.success), 46)
        series(tx, ContextCompat.getColor(ctx, R.color.accent), 34)
        return bmp
    }

    private fun col(ctx: Context, id: Int) = ContextCompat.getColor(ctx, id)
}
