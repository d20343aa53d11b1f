package ru.quadetix.client.ui

import java.util.Locale

/** Короткие русские подписи времени, объёма и задержки. */
object Format {

    /** Давность момента [epochMs]; 0 — «ещё не было», [never]. */
    fun ago(epochMs: Long, never: String): String =
        if (epochMs == 0L) never else agoSec((System.currentTimeMillis() - epochMs) / 1000)

    /** «5 с назад», «3 мин назад», «2 ч назад», «4 д назад». */
    fun agoSec(seconds: Long): String {
        val s = seconds.coerceAtLeast(0)
        return when {
            s < 60 -> "$s с назад"
            s < 3600 -> "${s / 60} мин назад"
            s < 86400 -> "${s / 3600} ч назад"
            else -> "${s / 86400} д назад"
        }
    }

    /** Объём в байтах по основанию 1024: «512 Б», «1.5 КБ». */
    fun bytes(count: Long): String {
        if (count < 1024) return "$count Б"
        var v = count / 1024.0
        var unit = 0
        while (v >= 1024 && unit < UNITS.size - 1) {
            v /= 1024
            unit++
        }
        return String.format(Locale.ROOT, "%.1f %s", v, UNITS[unit])
    }

    /** Задержка: «42 мс». */
    fun ms(millis: Long): String = "$millis мс"

    private val UNITS = arrayOf("КБ", "МБ", "ГБ")
}
