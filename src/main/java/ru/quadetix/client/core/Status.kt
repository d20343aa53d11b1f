package ru.quadetix.client.core

/**
 * Статус клиента: состояние, причина сбоя и данные ожидания.
 */
data class Status(
    /** Основное состояние клиента. */
    val state: ClientState,

    /** Причина сбоя; `null`, если сбоя нет. */
    val fault: Fault? = null,

    /** Сведения об ожидании подключения; `null`, если их нет. */
    val standby: StandbyInfo? = null,
)
