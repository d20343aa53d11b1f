package ru.quadetix.client.core

import org.junit.Assert.assertEquals
import org.junit.Test

class LinkMemoryTest {
    @Test
    fun lostRevivedAndPurged() {
        val m = LinkMemory(ttlMs = 1000)
        val ab = mapOf("k" to ("a" to "b"))
        m.update(ab, 0)
        assertEquals(emptyList<Any>(), m.lost(0))
        m.update(emptyMap(), 100)
        m.update(emptyMap(), 200)
        assertEquals(listOf(LinkMemory.Lost("k", "a", "b", 100)), m.lost(200))
        m.update(ab, 300)
        assertEquals(emptyList<Any>(), m.lost(300))
        m.update(emptyMap(), 400)
        assertEquals(1, m.lost(1400).size)
        assertEquals(0, m.lost(1401).size)
    }

    @Test
    fun alphaFades() {
        val m = LinkMemory(ttlMs = 1000)
        val l = LinkMemory.Lost("k", "a", "b", 1000)
        listOf(0L to 0.5f, 1000L to 0.5f, 1500L to 0.3f, 2000L to 0.1f, 9000L to 0.1f).forEach { (t, a) ->
            assertEquals("t=$t", a, m.alpha(l, t), 1e-5f)
        }
    }
}
