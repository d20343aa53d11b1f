/*
 * Collects the controller tunnel's statistics flow into a TrafficCollector, which pushes each
 * value to the network map.
 */
package ru.quadetix.client.ui

import kotlinx.coroutines.CoroutineScope

/** Собирает статистику туннеля контроллера через [TrafficCollector]. */
internal class CollectTraffic(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
	/**
	 * The Nothing return type compiles only because collect never returns normally here, so
	 * cancellation is the only way out.
	 */
	override suspend fun invoke(scope: CoroutineScope): Nothing {
		activity.controller.tunnel.stats.collect(TrafficCollector(activity))
	}
}
