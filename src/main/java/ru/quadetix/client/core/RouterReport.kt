package ru.quadetix.client.core

/** Разобранный отчёт агента роутера: номер [router], [role] и [hostname]. */
data class RouterReport(
    val router: Int,
    val role: String,
    val hostname: String,
)
