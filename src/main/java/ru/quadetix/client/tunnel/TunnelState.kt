/*
 * The three phases that TunnelManager publishes through its state flow.
 */
package ru.quadetix.client.tunnel

/** Состояние туннеля. */
sealed interface TunnelState {
    data object Down : TunnelState
    data object Connecting : TunnelState
    data object Up : TunnelState
}
