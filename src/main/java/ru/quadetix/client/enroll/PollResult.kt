package ru.quadetix.client.enroll

/** Результат [EnrollApi.poll]. */
sealed class PollResult {
    /** Сервер пока ничего не назначил (204/404). */
    object NoConfig : PollResult()

    /** Пришёл конфигурационный текст. */
    data class Config(val text: String) : PollResult()

    /** Ошибка (HTTP/сеть); [message] — русский текст для пользователя. */
    data class Failed(val message: String) : PollResult()
}
