package ru.quadetix.client.core

/** Запись таблицы маршрутов:
 *  `destination` — подсеть либо «default»;
 *  `gateway` — пункт `via`, null — маршрут без шлюза. */
data class LanRoute(val destination: String, val gateway: String?)
