package ru.quadetix.client.core

/** IPv4-префикс: принадлежность адресов и вложение префиксов.
 *  `addr` уже обнулён маской. */
class Ipv4Prefix(addr: Long, val len: Int) {
    val mask: Long =
        if (len == 0) 0L else 0xFFFFFFFFL and (0xFFFFFFFFL shl (32 - len))
    val addr: Long = addr and mask

    /**
     * Runs after mask and addr are computed, so an out-of-range len fails only here.
     */
    init {
        require(len in 0..32) { "длина префикса $len" }
    }

    /** Принадлежит ли адрес [a] префиксу. */
    fun contains(a: Long) = (a and mask) == addr

    /** Целиком ли [p] внутри префикса: не короче этого и та же сеть. */
    operator fun contains(p: Ipv4Prefix) = p.len >= len && contains(p.addr)

    override fun toString() = "${ipv4ToString(addr)}/$len"
    override fun equals(other: Any?): Boolean =
        other is Ipv4Prefix && other.addr == addr && other.len == len
    override fun hashCode() = (addr * 31 + len).toInt()

    companion object {
        /** "a.b.c.d/n" или голый адрес (/32).
         *  @return null при битом вводе. */
        fun parse(s: String): Ipv4Prefix? {
            val t = s.trim()
            val slash = t.indexOf('/')
            val host = if (slash < 0) t else t.substring(0, slash)
            val len =
                if (slash < 0) 32
                else t.substring(slash + 1).toIntOrNull() ?: return null
            if (len !in 0..32) return null
            val addr = parseIpv4(host) ?: return null
            return Ipv4Prefix(addr, len)
        }
    }
}
