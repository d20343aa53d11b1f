/*
 * Three severity levels for log lines, declared from INFO to ERROR.
 */
package ru.quadetix.client

enum class LogLevel {
    INFO,
    WARN,
    ERROR,
}
