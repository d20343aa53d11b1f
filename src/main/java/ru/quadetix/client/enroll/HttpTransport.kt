package ru.quadetix.client.enroll

import java.io.IOException

/**
 * Транспорт HTTP. Реальная реализация — поверх [java.net.HttpURLConnection]
 * ([UrlConnectionTransport]). Контракт:
 * возвращает код и тело ЛЮБОГО HTTP-ответа (в т.ч. 4xx/5xx) и бросает
 * [IOException] при ошибке сети или ввода-вывода.
 */
interface HttpTransport {
    /** POST на [url] с [headers], телом [body]. */
    @Throws(IOException::class)
    fun post(url: String, headers: Map<String, String>, body: ByteArray): HttpResponse
}
