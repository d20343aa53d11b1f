package ru.quadetix.client.core

/** Уровень состояния роутера. */
enum class RouterLevel { OK, WARN, RADIO, ERR }
