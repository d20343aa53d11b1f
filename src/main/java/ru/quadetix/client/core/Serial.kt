package ru.quadetix.client.core

import java.security.MessageDigest

object Serial {
    private val codeRe = Regex("^[A-Z0-9]{8}$")

    /** Серийный номер из ID устройства: первые 12 hex-символов SHA-256 от id в нижнем регистре. */
    fun fromDeviceId(id: String): String? {
        // Trimming and lowercasing make " ABC" and "abc" give the same serial; a blank id gives
        // null.
        val v = id.trim().lowercase()
        if (v.isEmpty()) return null
        return MessageDigest.getInstance("SHA-256")
            .digest(v.encodeToByteArray())
            .joinToString("") { "%02x".format(it) }
            .substring(0, 12)
    }

    /** Регистрационный код: 8 символов [A-Z0-9]; регистр не важен. */
    fun normaliseCode(code: String): String? {
        // Lowercase input is accepted and returned uppercased, so stored codes are always
        // uppercase.
        val c = code.trim().uppercase()
        return if (codeRe.matches(c)) c else null
    }
}
