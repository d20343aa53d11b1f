package ru.quadetix.client.core

/**
 * Connects only when autoconnect, enrolled and tunnelDown hold without standby.
 */
data class LaunchFacts(
    val autostart: Boolean,
    val autoconnect: Boolean,
    val enrolled: Boolean,
    val tunnelDown: Boolean,
    /** Режим ожидания: автоподключение не выполняется. */
    val standby: Boolean = false,
)
