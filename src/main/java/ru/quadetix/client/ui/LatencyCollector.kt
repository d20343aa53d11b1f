package ru.quadetix.client.ui

import kotlinx.coroutines.flow.FlowCollector

/** Передаёт замеры задержки в индикатор экрана подключения; кнопка подключения мигает только
 *  на непустой замер, пришедший позже секунды после подписки. */
internal class LatencyCollector(
	private val activity: MainActivity,
	private val subscribedAt: Long,
) : FlowCollector<Long?> {
	override suspend fun emit(latency: Long?) {
		activity.b.screenConnection.latencyChip.push(latency)
		// The chip gets every value, null included. A flash needs more than 1000 ms: at 1000 ms,
		// no flash; at 1001 ms, a flash.
		if (latency != null && System.currentTimeMillis() - subscribedAt > MainActivity.REPLAY_GRACE_MS) activity.b.screenConnection.connectButton.flash()
	}
}
