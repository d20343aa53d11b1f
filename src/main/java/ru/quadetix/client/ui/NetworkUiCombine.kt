package ru.quadetix.client.ui

import ru.quadetix.client.EnrollState
import ru.quadetix.client.core.Status
import ru.quadetix.client.net.NetworkRepository

/** Собирает три источника состояния сети в один снимок [MainActivity.NetworkUi] для
 *  [MainActivity.networkState]. */
internal class NetworkUiCombine :
    suspend (NetworkRepository.View, Status, EnrollState) -> MainActivity.NetworkUi {
    /**
     * Keeps no state; each snapshot holds only the latest view, status and enrollment state.
     */
    override suspend operator fun invoke(
        view: NetworkRepository.View,
        status: Status,
        state: EnrollState,
    ): MainActivity.NetworkUi = MainActivity.NetworkUi(view, status, state)
}
