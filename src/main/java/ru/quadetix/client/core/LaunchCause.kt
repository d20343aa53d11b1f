package ru.quadetix.client.core

/** Чем поднялась сессия: окно или загрузка устройства. */
enum class LaunchCause { WINDOW, BOOT }
