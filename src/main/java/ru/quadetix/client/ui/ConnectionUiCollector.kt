/*
 * FlowCollector that forwards each connection snapshot straight to the activity's
 * renderConnection, so rendering runs inside the collecting coroutine.
 */
package ru.quadetix.client.ui

import kotlinx.coroutines.flow.FlowCollector

/** Передаёт каждый снимок [MainActivity.connectionState] в [MainActivity.renderConnection]. */
internal class ConnectionUiCollector(private val activity: MainActivity) : FlowCollector<MainActivity.ConnectionUi> {
    override suspend fun emit(ui: MainActivity.ConnectionUi) = activity.renderConnection(ui)
}
