/*
 * Collects status updates and marks the controller's network active only while the state is
 * CONNECTED or STANDBY, and inactive for any other state.
 */
package ru.quadetix.client

import kotlinx.coroutines.flow.FlowCollector
import ru.quadetix.client.core.ClientState
import ru.quadetix.client.core.Status

internal class NetworkActivityCollector(private val controller: ClientController) : FlowCollector<Status> {
    override suspend fun emit(value: Status) {
        controller.network.setActive(
            value.state == ClientState.CONNECTED || value.state == ClientState.STANDBY,
        )
    }
}
