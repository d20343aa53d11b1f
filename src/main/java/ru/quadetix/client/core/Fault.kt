package ru.quadetix.client.core

/** Неисправность соединения. */
sealed interface Fault {
    /** Handshake устарел на [handshakeAgeSec] секунд. */
    data class Silent(val handshakeAgeSec: Long) : Fault
    /** Ошибка тоннеля с текстом. */
    data class Tunnel(val message: String) : Fault
}
