package ru.quadetix.client.ui

import ru.quadetix.client.EnrollState
import ru.quadetix.client.core.Status
import ru.quadetix.client.tunnel.TunnelStats

/** Первая ветка `combine` для [MainActivity.connectionState]: статус, состояние enrollment и
 *  статистика туннеля собираются в один кортеж. */
internal class ConnectionStatusCombine :
    suspend (Status, EnrollState, TunnelStats) -> Triple<Status, EnrollState, TunnelStats> {
    /**
     * Only packs the values; nothing is dropped or changed here, so any filtering belongs upstream
     * or in the renderer.
     */
    override suspend operator fun invoke(
        status: Status,
        state: EnrollState,
        stats: TunnelStats,
    ): Triple<Status, EnrollState, TunnelStats> = Triple(status, state, stats)
}
