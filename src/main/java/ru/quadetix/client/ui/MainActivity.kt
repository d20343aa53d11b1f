/*
 * Drives the app's single screen: three tabs (connection, network map, log) switched by the bottom
 * bar, each redrawn from flows of the application-wide controller that are collected only while
 * the activity is at least STARTED. Connection and network inputs are merged with combine into
 * small UI records, so a change in any one source redraws the whole tab. Connecting always follows
 * one chain: connectWithConsent asks for the notification permission on Android 13+, then
 * vpnConsentIntent either connects at once or opens the system VPN dialog, whose answer reaches
 * onVpnConsent. The top menu's items come from TopMenu for the current state, and the same check
 * guards the bind and unbind actions again when they run.
 */
package ru.quadetix.client.ui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import ru.quadetix.client.App
import ru.quadetix.client.BuildConfig
import ru.quadetix.client.ClientController
import ru.quadetix.client.EnrollState
import ru.quadetix.client.LogLevel
import ru.quadetix.client.LogLine
import ru.quadetix.client.R
import ru.quadetix.client.core.Addressing
import ru.quadetix.client.core.ClientState
import ru.quadetix.client.core.LaunchCause
import ru.quadetix.client.core.MapNode
import ru.quadetix.client.core.Serial
import ru.quadetix.client.core.Status
import ru.quadetix.client.core.TopMenu
import ru.quadetix.client.databinding.ActivityMainBinding
import ru.quadetix.client.net.NetworkRepository
import ru.quadetix.client.tunnel.TunnelStats

/**
 * Единственный экран приложения: верхнее меню и нижние вкладки, отображающие
 * состояние [ClientController].
 */
class MainActivity : AppCompatActivity() {

    /**
     * View binding for the whole screen, assigned in onCreate before any listener or collector is
     * set up; reading it earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var b: ActivityMainBinding

    /**
     * A getter, so the controller is looked up through the App instance on every access rather
     * than stored in the activity; the cast fails if the application class is not App.
     */
    internal val controller get() = (application as App).controller

    /** Время рукопожатия, показанное в прошлый раз, — чтобы мигнуть при смене. */
    private var lastHandshakeMs: Long? = null

    /** Последние данные сети — чтобы перерисовать их по клику на узел. */
    private var lastNetwork: NetworkUi? = null

    /** Формат времени для журнала и карты. */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.ROOT)

    /** Согласие VPN: без него `VpnService.prepare` отдаёт намерение-диалог. */
    private val vpnConsent = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result -> onVpnConsent(controller, result.resultCode) }

    /** Запрос разрешения на уведомления на Android 13+ перед подключением.
     *  Отказ не блокирует VPN. */
    private var connectAfterPermission = false
    /**
     * Both launchers are registered as property initialisers, before the activity is created, as
     * registerForActivityResult requires. The callback ignores whether the permission was granted:
     * only the flag set in connectWithConsent decides, so a denial still goes on to the VPN step.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // The flag is cleared before continuing so that a later result from this launcher cannot
        // start a second connect.
        if (connectAfterPermission) {
            connectAfterPermission = false
            requestVpnAndConnect()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.menuButton.setOnClickListener { showMenu(it) }

        b.bottomNav.setOnItemSelectedListener { item ->
            showScreen(item.itemId)
            true
        }
        // Restores the tab saved in onSaveInstanceState, or the connection tab on a fresh start;
        // selecting the item runs the listener registered above, which is why it is registered
        // first, so showScreen hides the other two screens from the first frame.
        b.bottomNav.selectedItemId = savedInstanceState?.getInt(KEY_TAB)
            ?: R.id.nav_connection

        // The four info rows share one row layout with a label and a value, so their captions are
        // set here once; renderConnection fills only the values.
        b.screenConnection.rowAddress.label.setText(R.string.row_address)
        b.screenConnection.rowServer.label.setText(R.string.row_server)
        b.screenConnection.rowRadio.label.setText(R.string.row_radio)
        b.screenConnection.rowTraffic.label.setText(R.string.row_traffic)

        // Код: заглавные буквы, не длиннее CODE_LENGTH знаков.
        b.screenConnection.codeInput.filters = arrayOf(
            InputFilter.AllCaps(), InputFilter.LengthFilter(CODE_LENGTH),
        )
        // The button and the code field's Done action lead to the same enroll() path.
        b.screenConnection.connectButton.setOnClickListener { toggle() }
        b.screenConnection.enrollButton.setOnClickListener { enroll() }
        // Returning false for any action other than Done leaves it to the default keyboard
        // handling.
        b.screenConnection.codeInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                enroll()
                true
            } else {
                false
            }
        }

        // The map only reports that a node was selected; the text below it is rebuilt from the
        // last collected network state, and nothing happens if no state has arrived yet.
        b.screenNetwork.map.setOnNodeSelected {
            lastNetwork?.let { renderNetwork(it) }
        }

        b.screenLog.copyButton.setOnClickListener { copyLog() }
        // Clearing goes through the controller; the screen changes only when the log flow
        // collected below emits a new list.
        b.screenLog.clearButton.setOnClickListener { controller.clearLog() }

        lifecycleScope.launch {
            // These collectors start on every onStart and are cancelled on every onStop, so a
            // hidden window does no drawing, and each restart collects every source anew.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    connectionState().collect { renderConnection(it) }
                }
                launch {
                    networkState().collect { renderNetwork(it) }
                }
                launch {
                    controller.log.collect { renderLog(it) }
                }
                // Latency and traffic are collected by separate classes, each given this activity
                // and launched as coroutine bodies in the same lifecycle-bound scope.
                launch(block = CollectLatency(this@MainActivity))
                launch(block = CollectTraffic(this@MainActivity))
                // A config that arrives while the window is open brings the tunnel up, as onStart does.
                launch {
                    // The event value itself is ignored; every event just polls
                    // takeConnectRequest, and a true result goes through the same consent chain as
                    // the connect button.
                    controller.events.collect { if (controller.takeConnectRequest()) connectWithConsent() }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Окно открыто автозапуском или ждёт запрос на подключение — подключаемся.
        val autostart = controller.takeLaunch(LaunchCause.WINDOW)
        // Both values are taken before the check, so a pending connect request is consumed even
        // when autostart alone would already start the connection, and only one connect attempt
        // follows.
        val requested = controller.takeConnectRequest()
        if (autostart || requested) connectWithConsent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the selected tab under KEY_TAB; onCreate reads it back after recreation.
        outState.putInt(KEY_TAB, b.bottomNav.selectedItemId)
    }

    /**
     * For each known tab id exactly one screen stays visible; an id matching none of the three
     * would hide all of them.
     */
    private fun showScreen(id: Int) {
        b.screenConnection.root.visibility =
            if (id == R.id.nav_connection) View.VISIBLE else View.GONE
        b.screenNetwork.root.visibility =
            if (id == R.id.nav_network) View.VISIBLE else View.GONE
        b.screenLog.root.visibility =
            if (id == R.id.nav_log) View.VISIBLE else View.GONE
    }

    /**
     * Everything renderConnection reads apart from the cached handshake time; a null stats is
     * treated as no tunnel data, and a null bindError hides the enrollment error text.
     */
    internal data class ConnectionUi(
        val status: Status,
        val enroll: EnrollState,
        val stats: TunnelStats?,
        val latencyMs: Long?,
        val busy: Boolean,
        val bindError: String?,
    )

    // -- Вкладка «Подключение» --------------------------------------------

    internal fun connectionState(): Flow<ConnectionUi> = combine(
        combine(
            controller.status,
            controller.enroll,
            controller.tunnel.stats,
        ) { status, enroll, stats -> Triple(status, enroll, stats) },
        combine(
            controller.latencyMs,
            controller.busy,
            controller.bindError,
        ) { latencyMs, busy, bindError -> Triple(latencyMs, busy, bindError) },
    ) { left, right ->
        ConnectionUi(
            status = left.first,
            enroll = left.second,
            stats = left.third,
            latencyMs = right.first,
            busy = right.second,
            bindError = right.third,
        )
    }

    /**
     * Redraws the whole connection tab from one snapshot; the only state it keeps between calls is
     * lastHandshakeMs, used to flash the button when the handshake time changes.
     */
    internal fun renderConnection(u: ConnectionUi) {
        val s = u.status
        val state = s.state
        val ui = b.screenConnection

        ui.connectButton.setState(state)
        ui.statusText.text = StatusText.label(this, s)
        ui.statusText.setTextColor(
            if (state == ClientState.ERROR) color(R.color.danger) else color(R.color.text_hi),
        )

        // Missing stats count as 0, and the flash check below ignores 0.
        val handshakeMs = u.stats?.lastHandshakeEpochMs ?: 0L
        ui.connectButton.setHandshake(handshakeMs)
        // previous is null only on the first render of this activity instance, so opening the
        // screen records the current handshake without flashing. For example, 5000 then 5000 does
        // not flash, 5000 then 9000 flashes, and a drop from 9000 to 0 does not flash either.
        val previous = lastHandshakeMs
        lastHandshakeMs = handshakeMs
        // Новое время рукопожатия — мигнуть кнопкой.
        if (previous != null && handshakeMs > 0 && handshakeMs != previous) {
            ui.connectButton.flash()
        }

        // Подстрока под статусом: время рукопожатия или сведения о дежурстве;
        // пустую скрываем.
        val line = when (state) {
            ClientState.CONNECTED -> getString(
                R.string.sub_handshake,
                Format.ago(handshakeMs, getString(R.string.handshake_never)),
            )
            ClientState.STANDBY -> StatusText.standbySub(this, s)
            else -> ""
        }
        ui.statusSub.text = line
        ui.statusSub.visibility = if (line.isNotEmpty()) View.VISIBLE else View.GONE

        // In ERROR the latency stays visible only while stats still exist; without stats the chip
        // is also cleared, so an old value is not shown when it becomes visible again.
        val showLatency = state == ClientState.CONNECTED ||
            (state == ClientState.ERROR && u.stats != null)
        ui.latencyChip.visibility = if (showLatency) View.VISIBLE else View.GONE
        if (u.stats == null) ui.latencyChip.clear()

        // INVISIBLE rather than GONE keeps the row's height, so the content below does not shift
        // when neither the sub-line nor the latency chip is shown.
        val showSub = ui.statusSub.visibility == View.VISIBLE ||
            ui.latencyChip.visibility == View.VISIBLE
        ui.subRow.visibility = if (showSub) View.VISIBLE else View.INVISIBLE

        // Traffic is visible in CONNECTED, CONNECTING and ERROR; it is still fed whenever stats
        // exist, even while hidden, and cleared when they are null.
        val live = state == ClientState.CONNECTED ||
            state == ClientState.CONNECTING || state == ClientState.ERROR
        ui.traffic.visibility = if (live) View.VISIBLE else View.GONE
        val t = u.stats
        if (t != null) ui.traffic.observe(t.rxBytes, t.txBytes) else ui.traffic.clear()

        // UNBOUND swaps the info block for the enrollment form; exactly one of the two is visible.
        val unbound = state == ClientState.UNBOUND
        ui.enrollBlock.visibility = if (unbound) View.VISIBLE else View.GONE
        ui.infoBlock.visibility = if (unbound) View.GONE else View.VISIBLE

        if (unbound) {
            // busy locks the form and relabels the button while enrollment runs. bindError comes
            // from the controller, so an error shown locally by enroll() is replaced by the
            // controller's value on the next render.
            ui.codeLayout.isEnabled = !u.busy
            ui.enrollButton.isEnabled = !u.busy
            ui.enrollButton.setText(
                if (u.busy) R.string.enrolling else R.string.enroll,
            )
            ui.bindErrorText.text = u.bindError
            ui.bindErrorText.visibility =
                if (u.bindError == null) View.GONE else View.VISIBLE
        } else {
            val none = getString(R.string.value_none)
            // The address is the enrolled config's text, or, while waiting, the address derived
            // from the assigned number; it falls back to the none placeholder when Addressing
            // returns null.
            val address = when (val e = u.enroll) {
                is EnrollState.Enrolled -> e.config.addressText
                is EnrollState.Waiting ->
                    Addressing.clientWgAddress(e.number) ?: none
                EnrollState.None -> none
            }
            ui.rowAddress.value.text = address

            // The server endpoint is known only once enrolled; in every other enrollment state the
            // row shows the none placeholder.
            ui.rowServer.value.text =
                (u.enroll as? EnrollState.Enrolled)?.config?.endpoint ?: none
            // Строка радио всегда без значения.
            ui.rowRadio.value.text = none
            ui.rowTraffic.value.text = u.stats?.let {
                getString(R.string.traffic_value, Format.bytes(it.rxBytes), Format.bytes(it.txBytes))
            } ?: none
        }
    }

    /**
     * The button's action depends on the current state: connected, standby or connecting states
     * disconnect, disconnected or failed states connect, and any other state, such as UNBOUND,
     * does nothing.
     */
    private fun toggle() {
        when (controller.status.value.state) {
            ClientState.CONNECTED, ClientState.STANDBY, ClientState.CONNECTING ->
                controller.disconnect()
            ClientState.DISCONNECTED, ClientState.ERROR ->
                connectWithConsent()
            else -> Unit
        }
    }

    /** Подключение с уведомлением: на Android 13+ сначала спросить разрешение
     *  на уведомления. */
    private fun connectWithConsent() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so on older versions
        // the check is skipped and the VPN step follows directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Tells the permission callback to continue with the VPN step once the dialog is
            // answered.
            connectAfterPermission = true
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        requestVpnAndConnect()
    }

    private fun requestVpnAndConnect() {
        // An intent is returned only when consent is needed, and it is then launched; null means
        // the helper has already connected or given up.
        vpnConsentIntent(controller)?.let { vpnConsent.launch(it) }
    }

    private fun enroll() {
        // orEmpty turns a null Editable into an empty string; a null from normaliseCode shows the
        // local error and the controller is never called.
        val code = Serial.normaliseCode(b.screenConnection.codeInput.text?.toString().orEmpty())
        if (code == null) {
            b.screenConnection.bindErrorText.setText(R.string.code_error)
            b.screenConnection.bindErrorText.visibility = View.VISIBLE
            return
        }
        // The keyboard is hidden before enrollment starts, so the form is fully visible while the
        // busy state shows.
        hideKeyboard()
        controller.enroll(code)
    }

    // -- Вкладка «Сеть» ---------------------------------------------------

    internal data class NetworkUi(
        val view: NetworkRepository.View,
        val status: Status,
        val enroll: EnrollState,
    )

    /**
     * A change in the network view, the status or the enrollment redraws the map tab.
     */
    internal fun networkState(): Flow<NetworkUi> = combine(
        controller.network.view,
        controller.status,
        controller.enroll,
    ) { view, status, enroll -> NetworkUi(view, status, enroll) }

    /**
     * The state is stored first so that a node tap can redraw with it later.
     */
    internal fun renderNetwork(u: NetworkUi) {
        lastNetwork = u
        val ui = b.screenNetwork
        val connected = u.status.state == ClientState.CONNECTED
        // Свой адрес — из конфигурации зачисления.
        val own = (u.enroll as? EnrollState.Enrolled)?.config?.addressText
        // Standby data is passed on only while the state is STANDBY; a leftover value in any other
        // state is dropped.
        val standby = u.status.standby?.takeIf { u.status.state == ClientState.STANDBY }
        val snapshot = u.view.snapshot
        ui.map.setData(snapshot, own, connected, standby)

        val none = getString(R.string.value_none)
        // Text priority: the selected node's details, then the standby summary, then the fetch
        // error (only while connected), then no-data or the none placeholder, and otherwise the
        // update summary. For example, 5 routers with 3 online give map_updated with the fetch
        // time, 5 and 3.
        val detail = ui.map.selected?.let { nodeDetail(it, u) }
            ?: when {
                // В дежурстве — номер роутера и время последних данных.
                standby != null -> getString(
                    R.string.map_standby,
                    standby.router,
                    if (snapshot != null) timeFormat.format(Date(u.view.fetchedAtMs)) else none,
                )
                u.view.error != null && connected -> u.view.error
                snapshot == null -> if (connected) getString(R.string.map_no_data) else none
                else -> getString(
                    R.string.map_updated,
                    timeFormat.format(Date(u.view.fetchedAtMs)),
                    snapshot.routers.size,
                    snapshot.routers.count { it.online },
                )
            }
        ui.detailText.text = detail
        // Resource 0 removes the background, so the card look appears only while a node is
        // selected.
        ui.detailText.setBackgroundResource(if (ui.map.selected != null) R.drawable.bg_card else 0)
        ui.detailText.setTextColor(
            color(
                when {
                    ui.map.selected != null -> R.color.text_hi
                    // A fetch error is coloured as danger only while connected, matching when the
                    // error text is chosen above.
                    u.view.error != null && connected -> R.color.danger
                    else -> R.color.text_mid
                },
            ),
        )
    }

    /**
     * Collects one entry per fact about the node and joins them with newlines; a router or client
     * node that carries no data returns just its label.
     */
    private fun nodeDetail(node: MapNode, u: NetworkUi): String {
        val parts = mutableListOf<String>()
        when (node.kind) {
            MapNode.Kind.VPS -> {
                parts += "VPS · 10.0.0.1"
                val babel = when (u.view.snapshot?.vpsBabelUp) {
                    true -> getString(R.string.on)
                    false -> getString(R.string.off)
                    null -> getString(R.string.value_none)
                }
                parts += getString(R.string.detail_babel, babel)
            }
            MapNode.Kind.ROUTER -> {
                val router = node.router ?: return node.label
                parts += "${router.label} · ${router.wgIp} · ${router.lanSubnet}"
                // The router's status comes from the map view's own classification, and a null
                // status is shown as an error.
                val statusRes = when (b.screenNetwork.map.routerStatus(router.num)) {
                    NetworkMapView.RouterStatus.OK -> R.string.detail_status_ok
                    NetworkMapView.RouterStatus.WARN -> R.string.detail_status_warn
                    NetworkMapView.RouterStatus.RADIO -> R.string.detail_status_radio
                    NetworkMapView.RouterStatus.ERR -> R.string.detail_status_err
                    null -> R.string.detail_status_err
                }
                // Without a handshake age the never text is shown.
                val ago = router.handshakeAgo?.let { Format.agoSec(it) }
                    ?: getString(R.string.handshake_never)
                parts += "${getString(statusRes)} · ${getString(R.string.detail_handshake, ago)}"
                // Radio neighbours are all links touching this router in either direction, each
                // named by the other router's label from the snapshot, or by its number if that
                // router is not listed. For router 2, links 2→5 and 7→2 list 5 and 7.
                val links = u.view.snapshot?.links.orEmpty()
                    .filter { it.from == router.num || it.to == router.num }
                if (links.isNotEmpty()) {
                    parts += getString(
                        R.string.detail_radio,
                        links.joinToString(", ") { link ->
                            // Подпись соседа по радиоканалу.
                            val other = if (link.from == router.num) link.to else link.from
                            u.view.snapshot?.routers?.firstOrNull { it.num == other }?.label
                                ?: other.toString()
                        },
                    )
                }
                // vpnRoute is nullable; only an explicit true adds the VPN path line.
                if (router.vpnRoute == true) {
                    parts += getString(R.string.detail_path_vpn)
                }
            }
            MapNode.Kind.CLIENT -> {
                val client = node.client ?: return node.label
                // The own node is captioned with the "you" string instead of the client's name.
                val name = if (node.isSelf) getString(R.string.detail_you) else client.name
                parts += "$name · ${client.wgIp}"
                if (node.isSelf) {
                    // Своё рукопожатие — из статистики туннеля, а не из снимка сети.
                    val handshake = u.status.state
                        .takeIf { it == ClientState.CONNECTED }
                        ?.let { controller.tunnel.stats.value?.lastHandshakeEpochMs ?: 0L }
                        ?.let { Format.ago(it, getString(R.string.handshake_never)) }
                    // The chain above yields null unless the state is CONNECTED, so the handshake
                    // line appears only then; missing stats become 0 and are formatted with the
                    // never fallback.
                    handshake?.let { parts += getString(R.string.detail_handshake, it) }
                    if (u.status.state == ClientState.CONNECTED) {
                        parts += getString(R.string.detail_path_vpn)
                    }
                    // In STANDBY the LAN path names the router from the standby data, or 0 when it
                    // is missing.
                    if (u.status.state == ClientState.STANDBY) {
                        parts += getString(
                            R.string.detail_path_lan,
                            u.status.standby?.router ?: 0,
                        )
                    }
                } else {
                    val ago = client.handshakeAgo?.let { Format.agoSec(it) }
                        ?: getString(R.string.handshake_never)
                    parts += getString(R.string.detail_handshake, ago)
                }
            }
        }
        return parts.joinToString("\n")
    }

    // -- Вкладка «Журнал» ---------------------------------------------------

    internal fun renderLog(lines: List<LogLine>) {
        // Rebuilds the whole log text on each emission: time and source in the secondary colour,
        // the message in the colour of its level.
        val ui = b.screenLog
        // Прокручиваем вниз, только если журнал уже был прокручен до конца.
        val atBottom = ui.logScroll.let {
            val child = it.getChildAt(0)
            // Measured before the text is replaced. The log counts as scrolled to the end when the
            // content's bottom lies within 8 px of the visible end, padding included; an empty
            // scroll view counts as well. With height 1000, scrollY 2000 and no padding, a bottom
            // up to 3008 qualifies.
            child == null || child.bottom <= it.height + it.scrollY + it.paddingBottom + 8
        }
        val text = SpannableStringBuilder()
        val secondary = color(R.color.text_mid)
        lines.forEachIndexed { i, line ->
            if (i > 0) text.append('\n')
            val start = text.length
            text.append(timeFormat.format(Date(line.timeMs))).append(" · ")
                .append(line.source).append(" · ")
            // EXCLUSIVE_EXCLUSIVE keeps text appended right after the prefix from taking on its
            // colour.
            text.setSpan(ForegroundColorSpan(secondary), start, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val msgStart = text.length
            text.append(line.text)
            // The when covers every LogLevel, so each message gets a colour.
            val colour = when (line.level) {
                LogLevel.INFO -> color(R.color.text_hi)
                LogLevel.WARN -> color(R.color.warning)
                LogLevel.ERROR -> color(R.color.danger)
            }
            text.setSpan(ForegroundColorSpan(colour), msgStart, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        ui.logText.text = text
        ui.copyButton.isEnabled = lines.isNotEmpty()
        // With an empty log both buttons are disabled; copyLog also returns early on empty text.
        ui.clearButton.isEnabled = lines.isNotEmpty()

        // The scroll is posted so it runs after the new text has been laid out; run at once, it
        // would scroll to the end of the old content.
        if (atBottom) ui.logScroll.post { ui.logScroll.fullScroll(View.FOCUS_DOWN) }
    }

    private fun copyLog() {
        // Copies the same "time · source · text" format the screen shows, built from the
        // controller's current list rather than from the rendered text.
        val text = controller.log.value.joinToString("\n") { line ->
            "${timeFormat.format(Date(line.timeMs))} · ${line.source} · ${line.text}"
        }
        if (text.isEmpty()) return
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("quadetix", text))
        // Android 13+ сам показывает подтверждение копирования.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(this, R.string.log_copied, Toast.LENGTH_SHORT).show()
        }
    }

    // -- Верхнее меню -------------------------------------------------------

    private fun showMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        // The menu is inflated afresh on every tap, so visibility and check marks reflect the
        // state at the moment it opens.
        popup.inflate(R.menu.top_menu)
        // Состав пунктов — из ядра, не из разметки (см. TopMenu).
        val items = TopMenu.items(controller.status.value.state)
        popup.menu.findItem(R.id.menu_bind).isVisible = items.bind
        popup.menu.findItem(R.id.menu_unbind).isVisible = items.unbind
        popup.menu.findItem(R.id.menu_autostart).isChecked = controller.autostart
        popup.menu.findItem(R.id.menu_autoconnect).isChecked = controller.autoconnect
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_bind -> focusCode()
                R.id.menu_unbind -> confirmUnbind()
                // item.isChecked still holds the value from before the tap, so negating it toggles
                // the stored setting; the next opening reads the new value.
                R.id.menu_autostart -> controller.autostart = !item.isChecked
                R.id.menu_autoconnect -> controller.autoconnect = !item.isChecked
                R.id.menu_about -> about()
            }
            true
        }
        popup.show()
    }

    private fun focusCode() {
        // The state can change between opening the menu and choosing an item, so the bind rule is
        // checked again before acting.
        if (!TopMenu.items(controller.status.value.state).bind) return
        b.bottomNav.selectedItemId = R.id.nav_connection
        b.screenConnection.codeInput.requestFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(b.screenConnection.codeInput, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun confirmUnbind() {
        // The unbind rule is checked again for the same reason before the confirmation dialog is
        // shown.
        if (!TopMenu.items(controller.status.value.state).unbind) return
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.unbind_title)
            .setMessage(R.string.unbind_message)
            .setPositiveButton(R.string.unbind) { _, _ ->
                controller.unenroll()
                // The typed code is cleared so the enrollment form starts empty after unbinding.
                b.screenConnection.codeInput.setText("")
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun about() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.about_title)
            .setMessage(getString(R.string.about_text, BuildConfig.VERSION_NAME, controller.serial))
            .setPositiveButton(R.string.close, null)
            .show()
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the root view's window token, so the keyboard closes whichever view holds focus.
        imm.hideSoftInputFromWindow(b.root.windowToken, 0)
    }

    private fun color(id: Int) = ContextCompat.getColor(this, id)

    internal companion object {
        // Bundle key under which onSaveInstanceState stores the selected tab id.
        const val KEY_TAB = "tab"
        // Maximum length of the code field, enforced by the input filter in onCreate.
        const val CODE_LENGTH = 8
        const val REPLAY_GRACE_MS = 1000L
    }
}

/**
 * Подключение с согласием VPN (окно и кнопка виджета): null — подключились сразу или VPN
 * недоступен; иначе намерение-диалог, ответ на который отдаётся в [onVpnConsent].
 */
internal fun Context.vpnConsentIntent(controller: ClientController): Intent? {
    // Any exception from VpnService.prepare drops the wish to connect, logs an error under SRC_WG
    // and returns null, so the caller launches nothing.
    val intent = try {
        VpnService.prepare(this)
    } catch (e: Exception) {
        controller.setWanted(false)
        controller.note(getString(R.string.vpn_unavailable), ClientController.SRC_WG, LogLevel.ERROR)
        return null
    }
    // A null intent means VPN consent is already held, so connect at once; otherwise the
    // system dialog decides.
    if (intent == null) controller.connect()
    return intent
}

/** Ответ системного диалога согласия VPN. */
internal fun Context.onVpnConsent(controller: ClientController, resultCode: Int) {
    // Any result other than RESULT_OK, including backing out of the dialog, clears the wish to
    // connect and is logged as a warning rather than an error.
    if (resultCode == Activity.RESULT_OK) {
        controller.connect()
    } else {
        controller.setWanted(false)
        controller.note(getString(R.string.vpn_denied), ClientController.SRC_WG, LogLevel.WARN)
    }
}
