/*
 * Lists the seven states a client connection can be in.
 */
package ru.quadetix.client.core

enum class ClientState {
    UNBOUND,
    WAITING,
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR,
    STANDBY,
}
