// Stand-in for the WireGuard device: GoBackend's native wg-go library can't load on a JVM, so under
// Robolectric (robolectric.properties `shadows=stubs.ShadowGoBackend`) this shadow keeps the running
// tunnels and their configs in memory and makes up the counters a device would report.
package stubs

import android.content.Context
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(GoBackend::class)
class ShadowGoBackend {
    private class Running(val config: Config, val sinceMs: Long)

    /** Без загрузки нативной библиотеки. */
    @Implementation
    fun __constructor__(context: Context) = Unit

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val cur = running[tunnel]
        val want = if (state == Tunnel.State.TOGGLE) Tunnel.State.of(cur == null) else state
        if (want == Tunnel.State.UP) {
            if (config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
            if (cur?.config === config) return Tunnel.State.UP
            // Like the real backend: a new config takes the old device down first.
            if (cur != null && running.remove(tunnel) != null) tunnel.onStateChange(Tunnel.State.DOWN)
            running[tunnel] = Running(config, System.currentTimeMillis())
            tunnel.onStateChange(Tunnel.State.UP)
        } else if (running.remove(tunnel) != null) {
            tunnel.onStateChange(Tunnel.State.DOWN)
        }
        return getState(tunnel)
    }

    @Implementation
    fun getState(tunnel: Tunnel): Tunnel.State = Tunnel.State.of(running.containsKey(tunnel))

    /** Пока туннель поднят: рукопожатие «сейчас», счётчики растут со временем. */
    @Implementation
    fun getStatistics(tunnel: Tunnel): Statistics {
        val stats = newStatistics.newInstance()
        val r = running[tunnel] ?: return stats
        val now = System.currentTimeMillis()
        val ms = now - r.sinceMs
        for (peer in r.config.peers) add.invoke(stats, peer.publicKey, 92 + ms * 150, 148 + ms * 50, now)
        return stats
    }

    @Implementation
    fun getRunningTunnelNames(): Set<String> = running.keys.map { it.name }.toSet()

    @Implementation
    fun getVersion(): String = "stub"

    companion object {
        private val devices = ConcurrentHashMap<Tunnel, Running>()
        private var owner: Any? = null

        // Robolectric resets only its own shadows, not a `shadows=` one: a new test (a new
        // application) starts with no running tunnel.
        private val running: ConcurrentHashMap<Tunnel, Running>
            get() = synchronized(devices) {
                val app = RuntimeEnvironment.getApplication()
                if (app !== owner) reset().also { owner = app }
                devices
            }
        private val newStatistics =
            Statistics::class.java.getDeclaredConstructor().apply { isAccessible = true }
        private val add = Statistics::class.java.getDeclaredMethod(
            "add", Key::class.java, Long::class.java, Long::class.java, Long::class.java,
        ).apply { isAccessible = true }

        /** Система отзывает VPN: каждый туннель — DOWN и onStateChange(DOWN), как VpnService.onDestroy. */
        @JvmStatic
        fun revoke() {
            val gone = running.keys.toList()
            running.clear()
            gone.forEach { it.onStateChange(Tunnel.State.DOWN) }
        }

        /** Туннель пропал молча: увидят только getState/getStatistics. */
        @JvmStatic
        fun drop() = running.clear()

        @Resetter
        @JvmStatic
        fun reset() = devices.clear()
    }
}
