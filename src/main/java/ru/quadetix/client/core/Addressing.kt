package ru.quadetix.client.core

/** Адресация тоннеля. */
object Addressing {
    /** Адрес VPS в wg-интерфейсе. */
    const val VPS_WG_ADDRESS: Long = (10L shl 24) or 1  // 10.0.0.1

    /** Подсеть тоннеля. */
    val tunnelSubnet = Ipv4Prefix((10L shl 24), 24)      // 10.0.0.0/24

    /** Номера клиентов. */
    const val CLIENT_NUM_MIN = 200
    const val CLIENT_NUM_MAX = 254

    val acceptedSupernets = listOf(
        Ipv4Prefix((192L shl 24) or (168L shl 16), 16),  // 192.168.0.0/16
        Ipv4Prefix((172L shl 24) or (16L shl 16), 16),   // 172.16.0.0/16
        tunnelSubnet,
    )

    /** Входит ли номер в диапазон клиентских. */
    fun isClientNumber(n: Int) = n in CLIENT_NUM_MIN..CLIENT_NUM_MAX

    fun isAcceptedPrefix(p: Ipv4Prefix) = acceptedSupernets.any { it.contains(p) }

    /** [Interface] Address из номера. */
    fun clientWgAddress(n: Int): String? =
        if (isClientNumber(n)) "10.0.0.$n" else null

    /** Из `[Interface] Address` выученного конфига; 0 — не наш адрес. */
    fun clientNumberFromWgAddress(address: String): Int {
        val a = Ipv4Prefix.parse(address.substringBefore('/')) ?: return 0
        if (a.addr shr 8 != tunnelSubnet.addr shr 8) return 0
        val n = (a.addr and 0xFF).toInt()
        return if (isClientNumber(n)) n else 0
    }
}
