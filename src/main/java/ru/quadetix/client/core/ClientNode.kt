package ru.quadetix.client.core

/** Узел тоннеля. */
data class ClientNode(
    val name: String,
    val wgIp: String,
    val online: Boolean,
    val handshakeAgo: Long?,
) {
    /** Ключ узла: WG-адрес, а без него — имя. */
    val id get() = MapIds.client(wgIp.ifEmpty { name })
}
