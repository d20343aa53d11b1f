/*
 * Enrollment progress: none, waiting with a number and role, or enrolled with a WgConfig.
 */
package ru.quadetix.client

import ru.quadetix.client.core.WgConfig

sealed interface EnrollState {
    data object None : EnrollState
    data class Waiting(val number: Int, val role: String) : EnrollState
    data class Enrolled(val config: WgConfig) : EnrollState
}
