package ru.quadetix.client.core

/**
 * Набор фактов о привязке, ожидании и туннеле, из которых складывается статус клиента.
 *
 * [standby] — сведения об ожидании подключения; `null`, если их нет.
 */
data class StatusFacts(
    val enrolled: Boolean,
    val waiting: Boolean,
    val wanted: Boolean,
    val tunnelUp: Boolean,
    val tunnelUpForSec: Long,
    val handshakeAgeSec: Long,
    val error: String?,
    val standby: StandbyInfo? = null,
)
