/*
 * Turns each collected change into a non-suspending wake-up signal on the trigger channel; a send
 * that fails is dropped.
 */
package ru.quadetix.client

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

internal class StandbyTriggerCollector(
    private val trigger: Channel<Unit>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        trigger.trySend(Unit)
    }
}
