package ru.quadetix.client.enroll

/** Результат [EnrollApi.claim]. */
sealed class ClaimResult {
    /** Привязка принята. */
    data class Ok(val role: String, val number: Int) : ClaimResult()

    /** Ошибка; [message] — русский текст для пользователя. */
    data class Failed(val message: String) : ClaimResult()
}
