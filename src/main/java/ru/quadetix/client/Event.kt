/*
 * Sealed event type with one case, signalling that a config arrived.
 */
package ru.quadetix.client

sealed interface Event {
    /** Получен конфиг. */
    data object ConfigReceived : Event
}
