/*
 * Checks a lost link's fade: alpha is 0.5 up to t=1000, 0.3 at 1500, and 0.1 from 2000 on, with
 * 0.1 held as the floor at 9000.
 */
package ru.quadetix.client.core

import org.junit.Assert.assertEquals
import org.junit.Test

class LinkMemoryTest {
    @Test
    fun alphaFades() {
        val m = LinkMemory(ttlMs = 1000)
        val l = LinkMemory.Lost("k", "a", "b", 1000)
        listOf(0L to 0.5f, 1000L to 0.5f, 1500L to 0.3f, 2000L to 0.1f, 9000L to 0.1f).forEach { (t, a) ->
            assertEquals("t=$t", a, m.alpha(l, t), 1e-5f)
        }
    }
}
