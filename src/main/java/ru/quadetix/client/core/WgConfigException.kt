package ru.quadetix.client.core

/** Ошибка в клиентской [WgConfig]. */
class WgConfigException(message: String) : Exception(message)
