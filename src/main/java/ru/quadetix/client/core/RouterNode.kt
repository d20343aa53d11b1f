package ru.quadetix.client.core

/**
 * Without online, a null handshakeAgo counts as dead, and an age of exactly 150 also counts as
 * dead.
 */
data class RouterNode(
    val num: Int,
    val role: String,
    val hostname: String,
    val lanSubnet: String,
    val wgIp: String,
    val online: Boolean,
    val handshakeAgo: Long?,
    val agentAlive: Boolean?,
    val vpnRoute: Boolean?,
) {
    /** Связь жива: узел онлайн или хэндшейк моложе 150 с. */
    val wgAlive: Boolean get() = online || (handshakeAgo?.let { it < NetworkJson.ONLINE_SEC } ?: false)
    /** Отображаемое имя: hostname, иначе role_num или R<num>. */
    val label: String get() = hostname.ifEmpty { if (role.isNotBlank()) "${role}_$num" else "R$num" }
}
