package ru.quadetix.client.core

/**
 * Клиентская WireGuard-конфигурация.
 *
 * [tunnelRoutes] оставляет из [allowedIps] только префиксы, принятые
 * [Addressing.isAcceptedPrefix].
 */
data class WgConfig(
    val privateKey: String,
    val address: Long,
    val number: Int,
    val peerPublicKey: String,
    val presharedKey: String?,
    val endpointHost: String,
    val endpointPort: Int,
    val allowedIps: List<Ipv4Prefix>,
    val persistentKeepalive: Int,
) {
    /** Только допустимые туннельные маршруты, без повторов. */
    fun tunnelRoutes(): List<Ipv4Prefix> =
        allowedIps.filter(Addressing::isAcceptedPrefix).distinct()

    /** `"host:port"`. */
    val endpoint: String get() = "$endpointHost:$endpointPort"

    /** [address] в виде dotted-quad (`"a.b.c.d"`). */
    val addressText: String get() = ipv4ToString(address)

    /** Без ключей — только номер, адрес и точка подключения. */
    override fun toString(): String = "WgConfig(number=$number, address=$addressText, endpoint=$endpoint)"
}
