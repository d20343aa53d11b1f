package ru.quadetix.client

import ru.quadetix.client.core.Status
import ru.quadetix.client.tunnel.TunnelState

/**
 * Returns (status, tunnel state) pair for the notification helpers.
 */
internal fun notificationPair(status: Status, state: TunnelState): Pair<Status, TunnelState> =
    status to state
