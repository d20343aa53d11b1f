package ru.quadetix.client.core

/**
 * Память «было, исчезло».
 *
 * Мы помним прошлый набор присутствующих; если ключ был, а в новом наборе его нет — он «умер».
 * Держим его прозрачным и затухающим ttlMs (по умолчанию 60 с); после этого — убираем.
 *
 * Чистый класс без Android-зависимостей.
 */
class LinkMemory(private val ttlMs: Long = DEFAULT_TTL_MS) {

    /** Исчезнувший узел и момент, когда он пропал. a/b — пара, переданная для ключа в update. */
    data class Lost(val key: String, val a: String, val b: String, val diedAtMs: Long)

    private var present: Map<String, Pair<String, String>> = emptyMap()
    /** insertion-order */
    private val lost = LinkedHashMap<String, Lost>()

    /** Обновить текущим присутствующим набором (key → (a, b)). */
    fun update(current: Map<String, Pair<String, String>>, nowMs: Long) {
        // Было, а сейчас нет → умер в момент nowMs; уже умершего не перезаписываем.
        present.forEach { (k, ab) ->
            if (k !in current && k !in lost) lost[k] = Lost(k, ab.first, ab.second, nowMs)
        }
        // Вернулся — оживаем.
        current.keys.forEach { lost.remove(it) }
        /**
         * Replaced only after the diff, which must compare against the previous set.
         */
        present = current
        purge(nowMs)
    }

    /** Затухающие «мёртвые» узлы к моменту nowMs. */
    fun lost(nowMs: Long): List<Lost> {
        purge(nowMs)
        return lost.values.toList()
    }

    /** Плавность исчезновения: 0.5 → 0.1 за TTL. */
    fun alpha(l: Lost, nowMs: Long): Float {
        // A clock going backwards gives age 0, so alpha stays 0.5.
        val age = (nowMs - l.diedAtMs).coerceAtLeast(0L)
        val t = age.toFloat() / ttlMs
        // Linear fade: with ttl 60 s, age 30 s gives t = 0.5 and alpha 0.3; past TTL it stays at
        // 0.1.
        return (0.5f - 0.4f * t).coerceIn(0.1f, 0.5f)
    }

    fun clear() { present = emptyMap(); lost.clear() }

    private fun purge(nowMs: Long) {
        val it = lost.values.iterator()
        // Strict >: died at 0 with ttl 60000, kept at 60000, dropped at 60001.
        while (it.hasNext()) if (nowMs - it.next().diedAtMs > ttlMs) it.remove()
    }

    companion object {
        const val DEFAULT_TTL_MS = 60_000L
    }
}
