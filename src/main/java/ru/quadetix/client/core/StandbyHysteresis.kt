package ru.quadetix.client.core

/**
 * Гистерезис подтверждения standby: подтверждённый кандидат сразу активен; активный
 * кандидат, не подтверждённый [maxFailures] раз подряд, отбрасывается.
 */
class StandbyHysteresis(private val maxFailures: Int = RouterLan.MAX_FAILURES) {
    var active = false
        private set
    var failures = 0
        private set

    fun update(candidate: Boolean, confirmed: Boolean): Boolean {
        when {
            // Losing the candidate clears standby at once, with no grace period.
            !candidate -> { active = false; failures = 0 }
            confirmed -> { active = true; failures = 0 }
            // With maxFailures 2, one missed confirmation keeps standby active and the second
            // consecutive miss drops it.
            active -> { failures += 1; if (failures >= maxFailures) { active = false; failures = 0 } }
            else -> failures = 0
        }
        return active
    }

    fun reset() { active = false; failures = 0 }
}
