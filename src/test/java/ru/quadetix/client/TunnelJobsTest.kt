package ru.quadetix.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.quadetix.client.core.ClientState

@RunWith(RobolectricTestRunner::class)
class TunnelJobsTest {
    @Test
    fun connectThenDisconnect() {
        val c = Harness.enrolledApp().controller
        c.connect()
        Harness.waitFor { c.status.value.state == ClientState.CONNECTED }
        assertTrue(c.tunnel.stats.value!!.lastHandshakeEpochMs > 0)
        c.disconnect()
        Harness.waitFor { c.status.value.state == ClientState.DISCONNECTED }
        assertEquals(null, c.tunnel.stats.value)
    }
}
