/*
 * One log entry: millisecond timestamp, severity, source tag and message text.
 */
package ru.quadetix.client

data class LogLine(
    val timeMs: Long,
    val level: LogLevel,
    val source: String,
    val text: String,
)
