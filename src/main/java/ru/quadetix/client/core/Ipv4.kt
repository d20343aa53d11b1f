package ru.quadetix.client.core

/** IPv4 как `Long` — всё сравнивается без знаковых сюрпризов `Int`. */
fun parseIpv4(s: String): Long? {
    val parts = s.split('.')
    if (parts.size != 4) return null
    var r = 0L
    for (p in parts) {
        // Только цифры: знаки вроде "+10" в IPv4 не допускаются.
        if (p.isEmpty() || p.length > 3 || p.any { it !in '0'..'9' }) return null
        val b = p.toInt()
        if (b > 255) return null
        r = (r shl 8) or b.toLong()
    }
    return r
}

fun ipv4ToString(a: Long): String =
    "${(a shr 24) and 0xFF}.${(a shr 16) and 0xFF}." +
        "${(a shr 8) and 0xFF}.${a and 0xFF}"
