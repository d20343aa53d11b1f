package ru.quadetix.client.net

import java.io.IOException

import ru.quadetix.client.enroll.HttpResponse

/** Минимальный HTTP GET. */
interface HttpGet {
    /** GET [url]. */
    @Throws(IOException::class)
    fun get(url: String): HttpResponse
}
