/*
 * Holds one radio link between two routers, with metric and RTT.
 */
package ru.quadetix.client.core

data class RadioLink(val from: Int, val to: Int, val metric: Int, val rtt: Double?, val confirmed: Boolean) {
    val key: String get() = linkKey(MapIds.router(from), MapIds.router(to))
}
