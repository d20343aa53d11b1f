/*
 * FlowCollector that passes each network snapshot directly to the activity's renderNetwork, inside
 * the collecting coroutine.
 */
package ru.quadetix.client.ui

import kotlinx.coroutines.flow.FlowCollector

/** Передаёт каждый снимок [MainActivity.networkState] в [MainActivity.renderNetwork]. */
internal class NetworkUiCollector(private val activity: MainActivity) : FlowCollector<MainActivity.NetworkUi> {
    override suspend fun emit(ui: MainActivity.NetworkUi) = activity.renderNetwork(ui)
}
