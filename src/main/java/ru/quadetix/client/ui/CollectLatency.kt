package ru.quadetix.client.ui

import kotlinx.coroutines.CoroutineScope

/** Собирает замеры задержки контроллера через [LatencyCollector], запоминая момент подписки. */
internal class CollectLatency(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		// The time is taken before collect starts, so the one-second window begins at
		// subscription.
		val subscribedAt = System.currentTimeMillis()
		activity.controller.probes.collect(LatencyCollector(activity, subscribedAt))
	}
}
