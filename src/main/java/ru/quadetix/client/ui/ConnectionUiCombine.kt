/*
 * Final step of the connection state combine: it merges the status triple and the latency triple
 * into one ConnectionUi snapshot for rendering.
 */
package ru.quadetix.client.ui

import ru.quadetix.client.EnrollState
import ru.quadetix.client.core.Status
import ru.quadetix.client.tunnel.TunnelStats

/** Собирает из двух кортежей один снимок [MainActivity.ConnectionUi] для
 *  [MainActivity.renderConnection]. */
internal class ConnectionUiCombine :
    suspend (
        Triple<Status, EnrollState, TunnelStats>,
        Triple<Long?, Boolean, String?>,
) -> MainActivity.ConnectionUi {
    override suspend operator fun invoke(
        statusTriple: Triple<Status, EnrollState, TunnelStats>,
        extraTriple: Triple<Long?, Boolean, String?>,
): MainActivity.ConnectionUi {
        // Destructuring follows Triple's first, second and third order, which must match how
        // ConnectionStatusCombine built the triple.
        val (status, state, stats) = statusTriple
        // The same applies here for ConnectionLatencyCombine.
        val (latencyMs, busy, bindError) = extraTriple
        return MainActivity.ConnectionUi(status, state, stats, latencyMs, busy, bindError)
    }
}
