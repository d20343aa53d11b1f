/*
 * Checks how a serial is derived from a device id and how enrollment codes are normalised.
 */
package ru.quadetix.client.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SerialTest {
    @Test
    fun fromDeviceId() {
        // SHA-256("abc") = ba7816bf8f01…
        assertEquals("ba7816bf8f01", Serial.fromDeviceId(" ABC "))
        assertNull(Serial.fromDeviceId("  "))
    }

    @Test
    fun normaliseCode() {
        assertEquals("ABCD1234", Serial.normaliseCode(" abcd1234 "))
        // After trimming and uppercasing, a code must be exactly eight letters or digits.
        listOf("ABC123", "ABCD12345", "ABCD-123", "").forEach { assertNull(it, Serial.normaliseCode(it)) }
    }
}
