package ru.quadetix.client.core

/** LAN-кандидат роутера. */
data class LanCandidate(val router: Int, val gateway: String, val iface: String)
