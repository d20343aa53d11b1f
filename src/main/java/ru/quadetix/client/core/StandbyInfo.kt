package ru.quadetix.client.core

/** Статус «запасной канал» (standby) через роутер [router] со шлюзом [gateway] на интерфейсе [iface]. */
data class StandbyInfo(val router: Int, val gateway: String, val iface: String, val hostname: String, val role: String = "") {
    /**
     * Uses the same rule as RouterNode.label, and a blank role falls back to R<router>.
     */
    val label: String get() = hostname.ifEmpty { if (role.isNotBlank()) "${role}_$router" else "R$router" }
}
