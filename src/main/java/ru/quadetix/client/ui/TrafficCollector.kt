/*
 * FlowCollector that passes each tunnel statistics value, null included, directly to the network
 * map's setTraffic.
 */
package ru.quadetix.client.ui

import kotlinx.coroutines.flow.FlowCollector

import ru.quadetix.client.tunnel.TunnelStats

/** Передаёт статистику туннеля на карту сети. */
internal class TrafficCollector(private val activity: MainActivity) : FlowCollector<TunnelStats?> {
	override suspend fun emit(stats: TunnelStats?) = activity.b.screenNetwork.map.setTraffic(stats)
}
