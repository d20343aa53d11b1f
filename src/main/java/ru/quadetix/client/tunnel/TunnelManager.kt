/*
 * Drives a single WireGuard tunnel through GoBackend and publishes its phase and traffic counters
 * as StateFlows. up and down are serialized by a mutex and run backend calls on the IO dispatcher
 * through call. While a call is running, call raises the calling flag, so the tunnel callback can
 * tell our own DOWN from one the system imposes; a system DOWN sets revoked, which takeRevoked
 * reports once. refreshStats is meant to be polled: it reads the counters and drops the state to
 * Down when the backend no longer reports UP. The companion builds a library Config from a
 * WgConfig, validates it, derives public keys, and turns exceptions into short Russian messages.
 */
package ru.quadetix.client.tunnel

import android.content.Context
import android.util.Log
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.ParseException
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.quadetix.client.core.WgConfig

/**
 * Туннель WireGuard на GoBackend: подъём, спуск, счётчики и отзыв VPN системой.
 */
class TunnelManager(context: Context) {
    private val backend = GoBackend(context.applicationContext)
    /**
     * Serializes up and down so that one transition finishes before the next begins; refreshStats
     * does not take it.
     */
    private val mutex = Mutex()

    /** Идёт наш вызов setState: его DOWN — не отзыв. */
    @Volatile private var calling = false
    /**
     * Written from the backend callback and read and cleared by takeRevoked, so it is volatile for
     * cross-thread visibility.
     */
    @Volatile private var revoked = false

    private val _state = MutableStateFlow<TunnelState>(TunnelState.Down)
    val state: StateFlow<TunnelState> = _state.asStateFlow()

    private val _stats = MutableStateFlow<TunnelStats?>(null)
    val stats: StateFlow<TunnelStats?> = _stats.asStateFlow()

    /**
     * The same object is passed to every setState and getState call, so the backend sees one
     * tunnel, identified by NAME.
     */
    private val tunnel = object : Tunnel {
        override fun getName() = NAME

        override fun onStateChange(newState: Tunnel.State) {
            // DOWN outside our own call: the system took the VPN away.
            if (newState == Tunnel.State.DOWN && !calling && _state.value !is TunnelState.Down) {
                revoked = true
                setDown()
            }
        }
    }

    /** Подъём (или повторное применение конфига); null — успех, иначе текст ошибки. */
    suspend fun up(config: WgConfig): String? = mutex.withLock {
        // Published before build, so observers see Connecting even if parsing fails at once.
        _state.value = TunnelState.Connecting
        try {
            val built = build(config)
            call { backend.setState(tunnel, Tunnel.State.UP, built) }
            _state.value = TunnelState.Up
            null
        } catch (e: Exception) {
            Log.w(TAG, "up: $e")
            // Cleanup is best effort; if it fails, the failure is swallowed so that describe
            // reports the original error.
            runCatching { call { backend.setState(tunnel, Tunnel.State.DOWN, null) } }
            setDown()
            describe(e)
        }
    }

    suspend fun down() {
        mutex.withLock {
            try {
                // The error is only logged, and setDown still runs, so the published state is Down
                // even when the backend call failed.
                call { backend.setState(tunnel, Tunnel.State.DOWN, null) }
            } catch (e: Exception) {
                Log.w(TAG, "down: $e")
            }
            setDown()
        }
    }

    /** Счётчики из бэкенда; туннель, пропавший без нашего ведома, становится Down. */
    fun refreshStats() {
        // Nothing is queried while Down, so polling an idle tunnel costs nothing.
        if (_state.value is TunnelState.Down) return
        try {
            if (backend.getState(tunnel) != Tunnel.State.UP) {
                // Only Up is dropped to Down; Connecting is left alone because up() may still be
                // bringing the tunnel up.
                if (_state.value is TunnelState.Up) setDown()
                return
            }
            val s = backend.getStatistics(tunnel)
            // Takes the newest handshake over all peers. A peer that returns null counts as 0, and
            // no peers at all gives 0, which TunnelStats treats as no handshake yet; for example,
            // peers at 1000 and 5000 give 5000.
            val hs = s.peers().maxOfOrNull { s.peer(it)?.latestHandshakeEpochMillis() ?: 0L } ?: 0L
            _stats.value = TunnelStats(s.totalRx(), s.totalTx(), hs)
        } catch (e: Exception) {
            Log.w(TAG, "stats: $e")
        }
    }

    /** true один раз после отзыва VPN системой. */
    fun takeRevoked(): Boolean {
        // Reads the flag and resets it, so a second call returns false until the next revoke.
        val r = revoked
        revoked = false
        return r
    }

    /**
     * A DOWN callback that arrives while block runs sees calling true and is not counted as a
     * revoke; finally resets the flag even when block throws.
     */
    private suspend fun call(block: () -> Unit) = withContext(Dispatchers.IO) {
        calling = true
        try { block() } finally { calling = false }
    }

    /**
     * Stats are cleared along with the state, so observers never show counters from a tunnel that
     * is gone.
     */
    private fun setDown() {
        _state.value = TunnelState.Down
        _stats.value = null
    }

    companion object {
        private const val TAG = "TunnelManager"
        private const val NAME = "quadetix"

        /** Публичный ключ (base64) по приватному. */
        fun publicKeyOf(privateKey: String): String =
            KeyPair(Key.fromBase64(privateKey)).publicKey.toBase64()

        /** null — конфиг собирается, иначе текст ошибки. */
        fun validate(config: WgConfig): String? = try {
            build(config)
            null
        } catch (e: Exception) {
            describe(e)
        }

        /**
         * The interface address is always /32. The allowed IPs come from tunnelRoutes through
         * toString. The preshared key is added only when non-null, and keepalive only when
         * positive, so 0 leaves it unset. Any parse error propagates, and callers pass it to
         * describe.
         */
        private fun build(c: WgConfig): Config {
            val iface = Interface.Builder()
                .parsePrivateKey(c.privateKey)
                .addAddress(InetNetwork.parse("${c.addressText}/32"))
                .build()
            val peer = Peer.Builder()
                .parsePublicKey(c.peerPublicKey)
                .setEndpoint(InetEndpoint.parse(c.endpoint))
                .addAllowedIps(c.tunnelRoutes().map { InetNetwork.parse(it.toString()) })
            c.presharedKey?.let { peer.parsePreSharedKey(it) }
            if (c.persistentKeepalive > 0) peer.setPersistentKeepalive(c.persistentKeepalive)
            return Config.Builder().setInterface(iface).addPeer(peer.build()).build()
        }

        /**
         * Enum names are lowercased into the message; a BackendException, for example, becomes
         * "туннель: " followed by its reason name.
         */
        private fun describe(e: Exception): String = when (e) {
            is BadConfigException ->
                "конфиг: ${e.section.name.lowercase()} ${e.location.name.lowercase()} — ${e.reason.name.lowercase()}"
            is ParseException -> "конфиг: не разобрано «${e.text}»"
            is BackendException -> "туннель: ${e.reason.name.lowercase()}"
            else -> e.message ?: e.javaClass.simpleName
        }
    }
}
