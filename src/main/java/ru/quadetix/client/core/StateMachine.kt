package ru.quadetix.client.core

/**
 * Чистая state-machine поверх фактов о процессе. Приоритеты:
 * waiting > unbound > disconnected > standby > error > connecting > connected.
 */

object StateMachine {
    /** Потолок свежести хэндшейка для CONNECTED, с. */
    const val HANDSHAKE_MAX_AGE_SEC = 180L

    /**
     * Branch order is the priority, so standby hides a tunnel error, and reordering changes the
     * reported state.
     */
    fun compute(f: StatusFacts): Status = when {
        f.waiting -> Status(ClientState.WAITING)
        !f.enrolled -> Status(ClientState.UNBOUND)
        !f.wanted -> Status(ClientState.DISCONNECTED)
        f.standby != null -> Status(ClientState.STANDBY, standby = f.standby)
        f.error != null -> Status(ClientState.ERROR, Fault.Tunnel(f.error))
        !f.tunnelUp -> Status(ClientState.CONNECTING)
        // Вне [0, потолка): хэндшейк устарел или его ещё не было (age < 0).
        f.handshakeAgeSec !in 0 until HANDSHAKE_MAX_AGE_SEC -> {
            if (f.handshakeAgeSec >= HANDSHAKE_MAX_AGE_SEC) {
                Status(ClientState.ERROR, Fault.Silent(f.handshakeAgeSec)) // хэндшейк старше потолка
            } else if (f.tunnelUpForSec >= HANDSHAKE_MAX_AGE_SEC) {
                // -1 means there has been no handshake in 180 s or more of tunnel uptime. For
                // example, age -1 after 200 s up gives this.
                Status(ClientState.ERROR, Fault.Silent(-1)) // хэндшейка нет дольше потолка
            } else {
                // A tunnel up for less than 180 s without a handshake is still connecting.
                Status(ClientState.CONNECTING)
            }
        }
        else -> Status(ClientState.CONNECTED)
    }
}
