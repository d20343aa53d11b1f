/*
 * A text view that shows a latency in milliseconds, coloured by fixed thresholds; clear empties
 * the text but leaves the last colour in place.
 */
package ru.quadetix.client.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import ru.quadetix.client.R

/** Индикатор задержки: значение в мс, цвет по величине. */
class LatencyChipView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    /** Показать замер; null — «нет значения». */
    fun push(ms: Long?) {
        text = if (ms == null) context.getString(R.string.value_none) else Format.ms(ms)
        // For example, 99 ms is success, 100 ms is warning, and 250 ms or more is danger.
        val colour = when {
            ms == null -> R.color.text_lo
            ms < 100 -> R.color.success
            ms < 250 -> R.color.warning
            else -> R.color.danger
        }
        setTextColor(ContextCompat.getColor(context, colour))
    }

    fun clear() {
        text = ""
    }
}
