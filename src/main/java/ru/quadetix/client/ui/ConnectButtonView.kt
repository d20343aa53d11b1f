/*
 * A custom view that draws the connect button: a WidgetArt bitmap for the current ClientState, a
 * fading halo after flash, and a green arc whose sweep shows how recent the last handshake is.
 * setState and setHandshake only store their value and invalidate. onDraw rebuilds the bitmap only
 * when the state or the size changes. While the arc is visible, it schedules a redraw every
 * second, so it keeps shrinking with no further input.
 */
package ru.quadetix.client.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import ru.quadetix.client.R
import ru.quadetix.client.core.ClientState
import ru.quadetix.client.core.StateMachine
import ru.quadetix.client.widget.WidgetArt

/**
 * Круглая кнопка подключения: картинка кнопки виджета, дуга свежести
 * рукопожатия вокруг неё и короткая вспышка.
 */
class ConnectButtonView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    /**
     * Starts as DISCONNECTED, so the content description reads "connect" before the first
     * setState.
     */
    private var state = ClientState.DISCONNECTED
    private var handshakeMs = 0L
    private var art: Bitmap? = null
    /**
     * The state the cached art was built for; a mismatch forces a rebuild.
     */
    private var artState: ClientState? = null
    /**
     * Ranges from 1 down to 0 during a flash and drives the halo alpha.
     */
    private var glow = 0f
    private var flashAnim: ValueAnimator? = null

    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.success)
    }
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_hi)
    }
    private val oval = RectF()

    init {
        isClickable = true
        isFocusable = true
        // Called here only to set the initial content description.
        setState(state)
    }

    fun setState(state: ClientState) {
        this.state = state
        contentDescription = context.getString(
            when (state) {
                // These are the states in which ToggleActivity disconnects, so the accessibility
                // label offers "disconnect".
                ClientState.CONNECTED, ClientState.STANDBY, ClientState.CONNECTING -> R.string.disconnect
                else -> R.string.connect
            },
        )
        invalidate()
    }

    /** Время последнего рукопожатия, unix-millis; 0 — его не было. */
    fun setHandshake(epochMs: Long) {
        handshakeMs = epochMs
        invalidate()
    }

    /** Короткая вспышка кнопки. */
    fun flash() {
        // The running animator is cancelled first, so a repeated flash restarts at full glow
        // instead of two animators writing glow.
        flashAnim?.cancel()
        flashAnim = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = FLASH_MS
            addUpdateListener { glow = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val side = minOf(width, height)
        // The art sits inside the arc's ring: 4 dp on each side.
        val size = side - (8 * density).toInt()
        // The view is no wider than the 8 dp ring margin, so nothing is drawn.
        if (size <= 0) return
        val cx = width / 2f
        val cy = height / 2f
        var bmp = art
        // The bitmap is rebuilt on first draw, after a state change, or after a resize.
        if (bmp == null || artState != state || bmp.width != size) {
            bmp = WidgetArt.button(context, state, size)
            art = bmp
            artState = state
        }
        canvas.drawBitmap(bmp, cx - size / 2f, cy - size / 2f, null)

        if (glow > 0f) {
            // Full glow gives alpha 72 of 255, fading to 0 over FLASH_MS.
            halo.alpha = (glow * 72).toInt()
            canvas.drawCircle(cx, cy, size / 2f - density, halo)
        }

        val fresh = freshness()
        if (fresh > 0f) {
            // The arc's radius is inset by 2 dp, so its 2 dp stroke sits inside the 4 dp margin
            // around the art.
            val r = side / 2f - 2f * density
            oval.set(cx - r, cy - r, cx + r, cy + r)
            // The sweep starts at 12 o'clock and runs clockwise; a freshness of 0.5 sweeps 180
            // degrees.
            canvas.drawArc(oval, -90f, 360f * fresh, false, arc)
            // The arc shrinks with time, so redraw while it lasts.
            postInvalidateDelayed(1000L)
        }
    }

    /** 1 — рукопожатие только что, 0 — старше потолка или его не было. */
    private fun freshness(): Float {
        // An age equal to half the ceiling gives 0.5. A handshake time in the future gives a
        // negative age, and the result is clamped to 1.
        if (handshakeMs <= 0L) return 0f
        val ageSec = (System.currentTimeMillis() - handshakeMs) / 1000f
        return (1f - ageSec / StateMachine.HANDSHAKE_MAX_AGE_SEC).coerceIn(0f, 1f)
    }

    private companion object {
        const val FLASH_MS = 300L
    }
}
