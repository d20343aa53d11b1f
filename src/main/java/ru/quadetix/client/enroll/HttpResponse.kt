package ru.quadetix.client.enroll

/** Сырой ответ сервера: HTTP-код + тело. */
class HttpResponse(val code: Int, val body: ByteArray)
