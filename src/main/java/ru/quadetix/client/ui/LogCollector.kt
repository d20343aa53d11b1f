/*
 * FlowCollector that hands each emitted list of log lines, whole, to the activity's renderLog.
 */
package ru.quadetix.client.ui

import kotlinx.coroutines.flow.FlowCollector

import ru.quadetix.client.LogLine

/** Передаёт строки лога в [MainActivity.renderLog]. */
internal class LogCollector(private val activity: MainActivity) : FlowCollector<List<LogLine>> {
	override suspend fun emit(list: List<LogLine>) = activity.renderLog(list)
}
