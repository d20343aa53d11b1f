package ru.quadetix.client.core

/**
 * Сетевые ID узлов:
 *
 *   r<N> — роутер N
 *   c:<wgIp> — клиент по WireGuard-IP
 *   vps — VPS
 */
object MapIds {
    /**
     * The c: prefix keeps client IDs apart from r<N> and vps.
     */
    fun client(wgIp: String) = "c:$wgIp"
    fun router(num: Int) = "r$num"
    const val VPS = "vps"
}
