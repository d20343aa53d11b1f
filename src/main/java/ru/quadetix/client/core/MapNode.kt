/*
 * Holds one map node's identity, kind, position, label and optional router or client data.
 */
package ru.quadetix.client.core

data class MapNode(
    val id: String,
    val kind: Kind,
    var x: Double,
    var y: Double,
    val label: String,
    val router: RouterNode? = null,
    val client: ClientNode? = null,
    val isSelf: Boolean = false,
) {
    enum class Kind { VPS, ROUTER, CLIENT }
}
