package ru.quadetix.client.core

/** Вид конфига. */
enum class ConfigKind { CLIENT, ROUTER, UNKNOWN }
