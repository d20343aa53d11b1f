/*
 * Holds one parsed network state and grades each router by WG state and radio links.
 */
package ru.quadetix.client.core

data class NetworkSnapshot(
    val time: Long,
    val vpsBabelUp: Boolean?,
    val routers: List<RouterNode>,
    val clients: List<ClientNode>,
    val links: List<RadioLink>,
    /** true — разобран лишь список boards, без связей и клиентов. */
    val partial: Boolean,
) {
    fun router(num: Int): RouterNode? = routers.find { it.num == num }

    /**
     * OK means WG is alive and the router has a link or the snapshot is partial, WARN means WG is
     * alive without links, RADIO means links exist without WG, and ERR means neither.
     */
    fun level(r: RouterNode): RouterLevel {
        val linked = links.any { it.from == r.num || it.to == r.num }
        return when {
            r.wgAlive && (linked || partial) -> RouterLevel.OK
            r.wgAlive -> RouterLevel.WARN
            linked -> RouterLevel.RADIO
            else -> RouterLevel.ERR
        }
    }
}
