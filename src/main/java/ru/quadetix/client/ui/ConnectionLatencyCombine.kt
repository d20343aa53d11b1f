package ru.quadetix.client.ui

/** Вторая ветка `combine` для [MainActivity.connectionState]: три значения собираются в один
 *  кортеж. */
internal class ConnectionLatencyCombine :
    suspend (Long?, Boolean, String?) -> Triple<Long?, Boolean, String?> {
    /**
     * The argument order sets the tuple order that ConnectionUiCombine unpacks.
     */
    override suspend operator fun invoke(
        latencyMs: Long?,
        busy: Boolean,
        bindError: String?,
    ): Triple<Long?, Boolean, String?> = Triple(latencyMs, busy, bindError)
}
