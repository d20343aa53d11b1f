/*
 * Suspending function object that collects the activity's network state flow and forwards each
 * snapshot to a NetworkUiCollector for rendering.
 */
package ru.quadetix.client.ui

import kotlinx.coroutines.CoroutineScope

/** Собирает [MainActivity.networkState] через [NetworkUiCollector]. */
internal class CollectNetworkState(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the flow completes or the calling coroutine is cancelled.
        activity.networkState().collect(NetworkUiCollector(activity))
    }
}
