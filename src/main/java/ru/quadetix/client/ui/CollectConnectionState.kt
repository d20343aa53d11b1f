/*
 * Suspending function object that subscribes to the activity's connection state flow and passes
 * every snapshot to a ConnectionUiCollector for rendering.
 */
package ru.quadetix.client.ui

import kotlinx.coroutines.CoroutineScope

/** Собирает [MainActivity.connectionState] через [ConnectionUiCollector]. */
internal class CollectConnectionState(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) = activity.connectionState().collect(ConnectionUiCollector(activity))
}
