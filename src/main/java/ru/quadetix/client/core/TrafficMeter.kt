package ru.quadetix.client.core

/**
 * Скользящее окно счётчиков трафика туннеля. Чистая JVM-логика: вход — кумулятивные
 * `(rx, tx)` + unix-millis, выход — мгновенные скорости и серия бинов для графика.
 */
class TrafficMeter(private val windowMs: Long = WINDOW_MS) {

    /** Одно наблюдение кумулятивных счётчиков. */
    private class Obs(val t: Long, val rx: Long, val tx: Long)

    private val obs = ArrayDeque<Obs>()

    /** Добавить наблюдение. Если счётчики уменьшились, окно начинается заново. */
    fun observe(rx: Long, tx: Long, nowMs: Long) {
        val last = obs.lastOrNull()
        if (last != null) {
            // Decreasing counters would give negative rates, so the current observation starts a
            // new window.
            if (rx < last.rx || tx < last.tx) { // счётчики пошли назад — начинаем окно заново
                obs.clear()
            } else if (nowMs <= last.t) {
                // Timestamps stay strictly increasing, which the search and interpolation in
                // cumulative rely on.
                return // не новее последнего наблюдения
            }
        }
        obs.addLast(Obs(nowMs, rx, tx))
        /**
         * Drop the oldest only while the next one is already outside the window, so one
         * observation at or before the window start stays for interpolating there; this loop never
         * leaves fewer than two.
         */
        while (obs.size > 2 && obs[1].t <= nowMs - windowMs) obs.removeFirst()
    }

    /** Обнулить окно. */
    fun clear() = obs.clear()

    /** true, пока нет двух наблюдений для расчёта хотя бы одного интервала. */
    val isEmpty: Boolean get() = obs.size < 2

    /** Unix-millis последнего наблюдения; 0, если их ещё не было. */
    val lastMs: Long get() = obs.lastOrNull()?.t ?: 0

    /** Мгновенные скорости за последние [RATE_SPAN_MS] миллисекунд; при нехватке данных — ноль. */
    fun rateRx(): Double = current(true)
    fun rateTx(): Double = current(false)

    /**
     * Скорости за [bins] равных интервалов длиной [binMs] мс, последний заканчивается на
     * [nowMs]. Бин без покрытия наблюдениями — [Float.NaN] «нет данных».
     */
    fun series(nowMs: Long, bins: Int, binMs: Long): Pair<FloatArray, FloatArray> {
        val rx = FloatArray(bins) { Float.NaN }
        val tx = FloatArray(bins) { Float.NaN }
        for (i in 0 until bins) {
            // With bins=60 and binMs=2000, bin 59 ends at nowMs and bin 0 ends at nowMs-118000.
            val to = nowMs - (bins - 1 - i) * binMs
            val from = to - binMs
            val crx0 = cumulative(from, true) ?: continue
            val crx1 = cumulative(to, true) ?: continue
            val ctx0 = cumulative(from, false) ?: continue
            val ctx1 = cumulative(to, false) ?: continue
            // The difference is a Double, so the division is not integer: 4000 bytes over 2000 ms
            // gives 2000 bytes per second.
            rx[i] = ((crx1 - crx0) / binMs * 1000.0).toFloat()
            tx[i] = ((ctx1 - ctx0) / binMs * 1000.0).toFloat()
        }
        return rx to tx
    }

    private fun current(rx: Boolean): Double {
        if (obs.size < 2) return 0.0
        val end = obs.last()
        // With less than RATE_SPAN_MS of history, the rate covers all of it.
        val start = maxOf(end.t - RATE_SPAN_MS, obs.first().t)
        val span = end.t - start
        if (span < MIN_SPAN_MS) return 0.0 // слишком короткое окно
        val from = cumulative(start, rx) ?: return 0.0
        return ((if (rx) end.rx else end.tx) - from) / span * 1000.0
    }

    /**
     * Кумулятивный счётчик в момент [t]: интерполяция между соседними наблюдениями.
     * [rx]=true — байты входящего потока, иначе исходящего. Вне окна наблюдений — null.
     */
    private fun cumulative(t: Long, rx: Boolean): Double? {
        if (obs.size < 2 || t < obs.first().t || t > obs.last().t) return null
        // Последнее наблюдение строго раньше t (или самое первое).
        var i = 0
        while (i + 1 < obs.size && obs[i + 1].t < t) i++
        val o0 = obs[i]
        val o1 = obs[minOf(i + 1, obs.size - 1)]
        val v0 = (if (rx) o0.rx else o0.tx).toDouble()
        val v1 = (if (rx) o1.rx else o1.tx).toDouble()
        // Equal timestamps would divide by zero.
        if (o1.t == o0.t) return v1
        return v0 + (v1 - v0) * ((t - o0.t).toDouble() / (o1.t - o0.t))
    }

    companion object {
        /** Размер окна хранения. */
        const val WINDOW_MS = 120_000L

        /** Размер одного бина графика. */
        const val BIN_MS = 2_000L

        /** Сколько бинов на графике трафика. */
        const val BINS = (WINDOW_MS / BIN_MS).toInt()

        /** Минимальный интервал расчёта скорости. */
        private const val MIN_SPAN_MS = 500L

        /** Окно, из которого берётся «текущая» скорость. */
        const val RATE_SPAN_MS = 4_000L
    }
}
