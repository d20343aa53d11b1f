/*
 * Outcome of report: success, or failure with user-facing message text.
 */
package ru.quadetix.client.enroll

/** Результат [EnrollApi.report]. */
sealed class ReportResult {
    object Ok : ReportResult()
    data class Failed(val message: String) : ReportResult()
}
