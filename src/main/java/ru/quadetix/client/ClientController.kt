/*
 * Runs the client at runtime: it keeps enrollment, the user's wish to connect, router-LAN standby
 * and connect errors as flows, and combines them with the tunnel's state, stats and a 2 s ticker
 * into one Status through StateMachine.compute. start() restores the stored enrollment and then
 * launches long-running collectors for tunnel transitions, the ticker, the notification and
 * standby monitoring. Enrollment runs claim, then polling, then handleConfig, which stores the
 * config, marks the device enrolled and asks for a connection. Every connect request passes
 * through connectAfterLanCheck, which holds it until the first LAN check, and connectInternal
 * never raises the tunnel while standby is set.
 */
package ru.quadetix.client

import android.app.Application
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.isActive
import kotlinx.coroutines.coroutineScope
import java.net.URL
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import ru.quadetix.client.boot.BootReceiver
import ru.quadetix.client.core.Addressing
import ru.quadetix.client.core.ClientState
import ru.quadetix.client.core.ConfigKind
import ru.quadetix.client.core.LaunchCause
import ru.quadetix.client.core.LaunchFacts
import ru.quadetix.client.core.LaunchPolicy
import ru.quadetix.client.core.StandbyHysteresis
import ru.quadetix.client.core.StandbyInfo
import ru.quadetix.client.core.StateMachine
import ru.quadetix.client.core.Status
import ru.quadetix.client.core.StatusFacts
import ru.quadetix.client.core.WgConfigException
import ru.quadetix.client.core.WgConfigParser
import ru.quadetix.client.enroll.ClaimResult
import ru.quadetix.client.enroll.EnrollApi
import ru.quadetix.client.enroll.PollResult
import ru.quadetix.client.enroll.ReportResult
import ru.quadetix.client.net.NetworkRepository
import ru.quadetix.client.net.RouterLanDetector
import ru.quadetix.client.store.ConfigStore
import ru.quadetix.client.tunnel.TunnelManager
import ru.quadetix.client.tunnel.TunnelService
import ru.quadetix.client.tunnel.TunnelState
import ru.quadetix.client.tunnel.TunnelStats
import ru.quadetix.client.ui.StatusText

/**
 * Рантайм клиента: связывает привязку, туннель и UI-состояние.
 */
class ClientController(
    internal val app: Application,
    val store: ConfigStore,
    val tunnel: TunnelManager,
) {
    /** Скоуп контроллера. */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Мониторинг сети; события дублируются в общий лог (SRC_NET). */
    val network = NetworkRepository(scope, baseUrl = store.dashboardUrl) { level, text ->
        note(text, SRC_NET, level)
    }

    /** Детектор нахождения в сети роутера. */
    internal val lan = RouterLanDetector(
        app.getSystemService(ConnectivityManager::class.java)
    )
    /**
     * Turns raw LAN detector results into a standby decision over several checks; it is reset
     * whenever monitoring stops, and its failures counter appears in the warning log.
     */
    private val hysteresis = StandbyHysteresis()

    /**
     * Moves from None to Waiting (code claimed) to Enrolled (config stored), and back to None on
     * abort or unenroll; enroll() accepts a code only in None.
     */
    private val _enroll = MutableStateFlow<EnrollState>(EnrollState.None)
    val enroll: StateFlow<EnrollState> = _enroll.asStateFlow()

    /**
     * True only while the claim request is in flight; enroll() also uses it to ignore repeated
     * taps.
     */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * Text of the last enrollment failure; cleared when a new enroll starts and on unenroll.
     */
    private val _bindError = MutableStateFlow<String?>(null)
    val bindError: StateFlow<String?> = _bindError.asStateFlow()

    /**
     * Not exposed directly: it reaches the UI only through status. It is cleared on entering
     * standby, before each connect attempt, on disconnect and on unenroll.
     */
    private val _connectError = MutableStateFlow<String?>(null)

    /** «Пользователь хочет подключения». */
    internal val _wanted = MutableStateFlow(false)
    /**
     * Together with Enrolled, this decides whether standbyWatch monitors the router LAN at all.
     */
    val wanted: StateFlow<Boolean> = _wanted.asStateFlow()

    /** null — не в сети роутера, туннель поднимаем штатно. */
    internal val _standby = MutableStateFlow<StandbyInfo?>(null)
    /**
     * Latest RTT written by the ticker, only while the tunnel is Up.
     */
    internal val _latencyMs = MutableStateFlow<Long?>(null)
    val latencyMs: StateFlow<Long?> = _latencyMs.asStateFlow()

    /**
     * Лента замеров RTT: новый подписчик получает последние
     * [PROBE_HISTORY] замеров.
     */
    internal val _probes = MutableSharedFlow<Long?>(
        replay = PROBE_HISTORY,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * With DROP_OLDEST the buffer never blocks, so tryEmit always succeeds; the 31st probe pushes
     * out the oldest of the 30 replayed ones.
     */
    val probes: SharedFlow<Long?> = _probes.asSharedFlow()

    /** Общий лог. */
    private val _log = MutableStateFlow<List<LogLine>>(emptyList())
    /**
     * Holds at most LOG_LINES entries, newest last.
     */
    val log: StateFlow<List<LogLine>> = _log.asStateFlow()

    /** Одноразовые события на UI (всплывашки). */
    private val _events = MutableSharedFlow<Event>(extraBufferCapacity = 8)
    /**
     * There is no replay, so an event emitted while nothing collects is lost; with collectors
     * present, tryEmit drops the event only once 8 unconsumed events are buffered.
     */
    val events: SharedFlow<Event> = _events.asSharedFlow()

    /** Тикер обновления uptime/handshake-age. */
    private val tick = MutableStateFlow(0L)

    /** Момент подъёма туннеля. */
    internal var tunnelUpSinceMs = -1L

    /**
     * connect() and disconnect() record a user decision here; takeLaunch reads handled and asks it
     * whether to auto-connect.
     */
    private val launch = LaunchPolicy()

    /** Прошла ли LAN-проверка; до неё ручной подъём откладывается. */
    private var lanChecked = false
    /**
     * A manual connect that arrived before the first LAN check; evaluateStandby serves it once,
     * and standbyWatch drops it when monitoring turns off.
     */
    private var connectWhenChecked = false

    /**
     * At most one polling loop exists: startPolling cancels the previous job before storing a new
     * one.
     */
    private var pollJob: Job? = null
    /**
     * One-shot flag raised by handleConfig and consumed by takeConnectRequest; unenroll clears it.
     */
    private var connectRequested = false

    /** Мы попросили туннель упасть — это штатно, не тревога. */
    internal var expectDown = false

    /** Что показала шторка в прошлый раз — чтобы не дёргать её зря. */
    private var notifiedStatus: String? = null

    /**
     * Агрегат — всё, что смотрит UI; пересчитывается по событиям и тикеру.
     */
    val status: StateFlow<Status> = combine(
        combine(_enroll, _wanted, _standby) { e, w, s -> Triple(e, w, s) },
        tunnel.state,
        tunnel.stats,
        _connectError,
        tick,
    ) { head, t, s, err, _ ->
        StateMachine.compute(facts(head.first, head.second, head.third, t, s, err))
    }.stateIn(
        scope, SharingStarted.Eagerly,
        StateMachine.compute(facts(
            _enroll.value, _wanted.value, _standby.value,
            tunnel.state.value, tunnel.stats.value, _connectError.value,
        ))
    )

    /** Серийник устройства из хранилища. */
    val serial
        get() = store.serial

    /** Старт: поднимаем всё, что переживает рестарт процесса. */
    fun start() {
        // Only ENROLLED and WAITING are restored; any other stored state leaves enrollment at
        // None.
        when (store.state) {
            ConfigStore.State.ENROLLED -> {
                // A missing stored config and one that fails to parse both end as null; parse
                // errors go only to logcat here.
                val config = store.loadConfig()?.let {
                    try { WgConfigParser.parse(it) } catch (e: WgConfigException) {
                        Log.e(TAG, "сохранённый конфиг: ${e.message}")
                        null
                    }
                }
                // Clearing the store resets it to the not-enrolled state, so _enroll stays None
                // and the user must enter a code again.
                if (config == null) {
                    // Конфиг нечитаем — только перепривязка.
                    store.clear()
                    bindFail("сохранённый конфиг не прочитан — привязку нужно повторить")
                } else {
                    // This is the Enrolled state, restored without polling because the config is
                    // already stored.
                    _enroll.value = EnrollState.Enrolled(config)
                    note(
                        "адрес ${config.addressText}, сервер ${config.endpoint}",
                        SRC_ENROLL,
                    )
                    // A report that failed earlier is retried here, on the next start.
                    if (store.reportPending) scope.launch { sendReport() }
                }
            }
            ConfigStore.State.WAITING -> {
                // Resumes an unfinished enrollment after a restart; burst = false means polling
                // uses the regular interval from the first wait.
                _enroll.value = EnrollState.Waiting(store.number, store.role)
                note("привязка не завершена — ждём конфиг от ${store.serverUrl}", SRC_ENROLL)
                startPolling(burst = false)
            }
            else -> Unit
        }
        // These five collectors share the controller scope; under its SupervisorJob a failure in
        // one does not cancel the others.
        scope.launch { watchTunnel() }
        scope.launch { ticker() }
        scope.launch { notifications() }
        scope.launch { standbyWatch() }
        scope.launch { status.collect(NetworkActivityCollector(this@ClientController)) }
    }

    /** Реакция на смену состояния туннеля. */
    private suspend fun watchTunnel() {
        // prev is seeded with the current value, and StateFlow first delivers that same value, so
        // the first emission is neither a rise nor a fall.
        var prev = tunnel.state.value
        // The drop reaction (reconnect or revoke) runs after the notes and consumes expectDown.
        val reaction = WatchTunnelCollector(prev, this)
        tunnel.state.collect { cur ->
            val rose = cur !is TunnelState.Down && prev is TunnelState.Down
            val fell = cur is TunnelState.Down && prev !is TunnelState.Down
            prev = cur
            when {
                rose -> {
                    // facts() measures tunnel uptime from this moment.
                    tunnelUpSinceMs = System.currentTimeMillis()
                    note("туннель поднят", SRC_WG)
                    // Туннель поднят — отчёт серверу. The report runs beside the collector, so a
                    // slow request makes it miss no state.
                    scope.launch { sendReport() }
                }
                fell -> {
                    // Setters raise expectDown only when the tunnel is not Down, because a stale
                    // flag would silence the next real drop. The reaction below clears the latency.
                    if (!expectDown) note("туннель упал", SRC_WG, LogLevel.WARN)
                }
            }
            // Every state, the initial one included, goes to the reaction after the notes.
            reaction.emit(cur)
        }
    }

    /** Тикер 2 с; при Up — замер RTT каждый 2-й тик. */
    private suspend fun ticker() {
        // collectLatest cancels the running loop on each state change, so the counter n restarts
        // at 0 and a Down state stops ticking altogether.
        tunnel.state.collectLatest { t ->
            if (t is TunnelState.Down) return@collectLatest
            var n = 0
            tunnel.refreshStats()
            while (true) {
                // A probe runs only while Up and on even ticks: n = 0, 2, 4… gives one RTT every 4
                // s at TICK_MS = 2000; Connecting only refreshes stats and the tick.
                if (t is TunnelState.Up && n % 2 == 0) {
                    // The dashboard address is parsed again on every probe, so a changed
                    // dashboardUrl applies on the next probe.
                    val dashboard = URL(store.dashboardUrl)
                    val ms = withContext(Dispatchers.IO) { tickerRtt(dashboard.host, dashboard.port) }
                    _latencyMs.value = ms
                    _probes.tryEmit(ms)
                }
                // Changing tick makes status recompute, so uptime and handshake age advance while
                // nothing else changes.
                tick.value = System.currentTimeMillis()
                n++
                delay(TICK_MS)
                // Stats are refreshed after each wait, so the next pass and the next status see
                // fresh handshake data.
                tunnel.refreshStats()
            }
        }
    }

    /**
     * Уведомление = текст строки статуса; показывается, пока туннель не Down
     * или клиент в режиме ожидания.
     */
    private suspend fun notifications() {
        // Both inputs are needed: Down hides the notification unless the status is STANDBY, which
        // keeps it visible while the tunnel is intentionally down.
        combine(status, tunnel.state) { s, t -> Pair(s, t) }
            .collect { (s, t) ->
                if (t is TunnelState.Down && s.state != ClientState.STANDBY) {
                    // Forgetting the last label on Down makes the next non-Down state post the
                    // notification again, even with the same text. Leaving standby without the
                    // tunnel (another VPN) removes the standby notification here.
                    if (notifiedStatus != null) TunnelService.hide(app)
                    notifiedStatus = null
                    return@collect
                }
                // The notification is posted only when the label text changes, so ticker
                // recomputes with the same text do not repost it.
                val label = StatusText.label(app, s)
                if (label != notifiedStatus) {
                    notifiedStatus = label
                    showNotification(label)
                }
            }
    }

    /**
     * Times are whole seconds, with -1 meaning unknown. Example: up since 125 400 ms ago gives
     * tunnelUpForSec 125; a handshake stamp later than now is clamped to 0. tunnelUpSinceMs is a
     * plain field, so facts only sees it when some flow input changes.
     */
    private fun facts(
        e: EnrollState,
        w: Boolean,
        standby: StandbyInfo?,
        t: TunnelState,
        s: TunnelStats?,
        err: String?,
    ): StatusFacts {
        // The same now is used for both ages so they are consistent within one status.
        val now = System.currentTimeMillis()
        val up = t is TunnelState.Up
        val hs = s?.lastHandshakeEpochMs ?: 0L
        return StatusFacts(
            enrolled = e is EnrollState.Enrolled,
            waiting = e is EnrollState.Waiting,
            wanted = w,
            tunnelUp = up,
            tunnelUpForSec = if (up && tunnelUpSinceMs > 0) (now - tunnelUpSinceMs) / 1000 else -1,
            handshakeAgeSec = if (hs > 0) ((now - hs) / 1000).coerceAtLeast(0) else -1,
            error = err,
            standby = standby,
        )
    }

    /**
     * Мониторинг присутствия в сети роутера — только пока нужен туннель.
     * Смена условия перезапускает цикл с нуля; при выключении standby
     * сразу сбрасывается.
     */
    private suspend fun standbyWatch() {
        // Monitoring is active only when the user wants a connection and the device is enrolled;
        // distinctUntilChanged stops repeated equal values from restarting the loop.
        combine(_wanted, _enroll) { w, e -> w && e is EnrollState.Enrolled }
            .distinctUntilChanged()
            .collectLatest { active ->
                lanChecked = false
                // Turning monitoring off also drops a pending manual connect and the hysteresis
                // history, and clears standby at once.
                if (!active) {
                    connectWhenChecked = false
                    hysteresis.reset()
                    _standby.value = null
                    return@collectLatest
                }
                // coroutineScope ties the loop's child coroutines to this collection, so
                // collectLatest cancels all of them when the condition changes.
                coroutineScope { standbyWatchLoop(this) }
            }
    }

    /**
     * Runs one LAN check and applies the hysteresis result to standby, the tunnel and any pending
     * connect. The detector call runs on IO, and the code continues on the main dispatcher.
     */
    internal suspend fun evaluateStandby() {
        val result = withContext(Dispatchers.IO) { lan.detect() }
        val was = _standby.value
        // Any candidate counts as sighted, but only a Confirmed result carries router info; the
        // hysteresis decides from both.
        val sighted = result !is RouterLanDetector.Result.NoCandidate
        val confirmed = result is RouterLanDetector.Result.Confirmed
        val inStandby = hysteresis.update(sighted, confirmed)
        val info = (result as? RouterLanDetector.Result.Confirmed)?.info
        // Entering standby needs a confirmed router while standby is unset: it clears the connect
        // error and lowers the tunnel with expectDown, so the drop is not reported as a failure.
        if (inStandby && info != null && was == null) {
            _standby.value = info
            _connectError.value = null
            note(
                "в сети роутера ${info.router} (шлюз ${info.gateway}, ${info.iface}): " +
                    "туннель в ожидании",
                SRC_WG,
            )
            if (tunnel.state.value !is TunnelState.Down) {
                expectDown = true
                tunnel.down()
            }
        } else if (inStandby && info != null) {
            // Already in standby with fresh info, standby is updated only when the info differs,
            // and a different router gets its own note.
            if (was != info) _standby.value = info
            if (was != null && was.router != info.router) {
                note("теперь в сети роутера ${info.router} (шлюз ${info.gateway})", SRC_WG)
            }
        } else if (inStandby) {
            val router = was?.router
            note(
                "агент роутера $router не ответил (${hysteresis.failures} из 2)",
                SRC_WG,
                LogLevel.WARN,
            )
        } else if (was != null) {
            _standby.value = null
            if (!yieldToOtherVpn()) {
                note("вышли из сети роутера ${was.router}: переподключение", SRC_WG)
                connectInternal()
            }
        }
        // Set after every evaluation, whatever the outcome, so later connect requests go straight
        // to connectInternal.
        lanChecked = true
        if (connectWhenChecked) {
            connectWhenChecked = false
            // Отложенный ручной подъём — только вне режима ожидания.
            if (_standby.value == null) connectInternal()
        }
    }

    /** Подъём только после первой LAN-проверки. */
    internal fun connectAfterLanCheck() {
        // Before the first check a request is only remembered; repeated early requests collapse
        // into one.
        if (lanChecked) connectInternal()
        else connectWhenChecked = true
    }

    /**
     * Если работает другой VPN — снимаем want и уступаем ему.
     * Вернёт true, если подъём надо отпустить.
     */
    internal fun yieldToOtherVpn(): Boolean {
        // Clearing wanted also turns standby monitoring off through standbyWatch.
        if (!lan.vpnActive()) return false
        setWanted(false)
        note("работает другой VPN — подключение вручную", SRC_WG, LogLevel.WARN)
        return true
    }

    // === привязка ===

    /** Привязка по коду: при успехе — запись ожидания и старт опроса сервера. */
    fun enroll(code: String) {
        // Ignored while a claim is running or once enrollment is Waiting or Enrolled.
        if (_busy.value || _enroll.value !is EnrollState.None) return
        _busy.value = true
        _bindError.value = null
        scope.launch {
            note("привязка: код $code, сервер ${store.serverUrl}, серийный номер $serial", SRC_ENROLL)
            val lastPublicKey = store.lastPublicKey
            // The claim is sent with the last stored public key, on IO.
            val result = withContext(Dispatchers.IO) { api().claim(code, lastPublicKey) }
            // busy is cleared before the result is handled, so a failed claim can be retried at
            // once.
            _busy.value = false
            when (result) {
                is ClaimResult.Ok -> {
                    // An empty role is accepted; any other role than CLIENT fails the bind, and
                    // the store stays untouched with enrollment still None.
                    if (result.role.isNotEmpty() && result.role != ROLE_CLIENT) {
                        bindFail("код выписан для роли ${result.role}, а не для клиента")
                        return@launch
                    }
                    // Persisting Waiting lets start() resume polling after a process restart.
                    store.setWaiting(result.number, result.role)
                    _enroll.value = EnrollState.Waiting(result.number, result.role)
                    // The address part is added only when clientWgAddress returns a value for this
                    // number.
                    val addr = Addressing.clientWgAddress(result.number)?.let { ", адрес $it" }.orEmpty()
                    note("код принят$addr", SRC_ENROLL)
                    // A freshly claimed code polls quickly first, since the config is expected
                    // soon.
                    startPolling(burst = true)
                }
                is ClaimResult.Failed -> bindFail(result.message)
            }
        }
    }

    /**
     * Опрос сервера до получения конфига: в burst-режиме первые интервалы
     * по 5 с, затем по 30 с.
     */
    private fun startPolling(burst: Boolean) {
        // Cancelling first guarantees a single loop, even when start() and enroll() both start
        // polling.
        pollJob?.cancel()
        pollJob = scope.launch {
            var n = 0
            while (isActive) {
                // pollRequest runs on IO; a Failed result is only logged and polling goes on.
                when (val r = withContext(Dispatchers.IO) { pollRequest() }) {
                    is PollResult.Config -> {
                        // Polling stops after the first config, whether handleConfig accepts it or
                        // aborts enrollment.
                        handleConfig(r.text)
                        return@launch
                    }
                    PollResult.NoConfig -> Unit
                    is PollResult.Failed ->
                        note("опрос сервера: ${r.message}", SRC_ENROLL, LogLevel.WARN)
                }
                // Example: with POLL_BURST_COUNT 3, the waits after polls 1 and 2 use the burst
                // interval, and from poll 3 on the regular one.
                n++
                val inBurst = burst && n < EnrollApi.POLL_BURST_COUNT
                delay(1000L * if (inBurst) EnrollApi.POLL_BURST_INTERVAL_SEC else EnrollApi.POLL_INTERVAL_SEC)
            }
        }
    }

    /**
     * Разбор и сохранение полученного конфига, запись ENROLLED, публикация
     * конфига; при ошибке — отмена привязки.
     */
    private suspend fun handleConfig(text: String) {
        // The config kind is checked before parsing, so router or unknown configs are rejected
        // without being parsed or stored.
        when (WgConfigParser.detectKind(text)) {
            ConfigKind.ROUTER -> return abortEnrollment(
                "сервер прислал конфиг роутера: код был выписан для роутера")
            ConfigKind.UNKNOWN -> return abortEnrollment(
                "сервер прислал конфиг неизвестного формата")
            else -> Unit
        }
        val config = try {
            WgConfigParser.parse(text)
        } catch (e: WgConfigException) {
            return abortEnrollment("конфиг не разобран: ${e.message}")
        }
        // The config is stored before the state becomes ENROLLED, so start() never finds ENROLLED
        // without it having been saved.
        if (!store.saveConfig(text)) {
            return abortEnrollment("не удалось сохранить конфиг в защищённое хранилище")
        }
        // The stored public key is derived from the config's private key.
        store.setEnrolled(config.number, TunnelManager.publicKeyOf(config.privateKey))
        _enroll.value = EnrollState.Enrolled(config)
        note(
            "конфиг получен: адрес ${config.addressText}, сервер ${config.endpoint}, " +
                "в туннель: ${config.tunnelRoutes().joinToString(", ")}",
            SRC_ENROLL,
        )
        // Setting wanted starts standby monitoring; the connect itself waits for whoever calls
        // takeConnectRequest.
        setWanted(true)
        // Запрос на подъём заберёт takeConnectRequest().
        connectRequested = true
        // The popup reaches the UI only if it is collecting events at this moment.
        _events.tryEmit(Event.ConfigReceived)
        // Runs inside the poll job, after everything is stored.
        sendReport()
    }

    /** Забирает одноразовый запрос на подъём туннеля. */
    fun takeConnectRequest(): Boolean {
        // Returns true at most once per request; every later call returns false until handleConfig
        // raises the flag again.
        val requested = connectRequested
        connectRequested = false
        return requested
    }

    /**
     * Привязка не завершена чисто: чистим всё частичное и показываем причину.
     */
    private fun abortEnrollment(message: String) {
        // Clearing the store also removes the Waiting record, so the next start() does not resume
        // polling, and enroll() accepts a new code.
        store.clear()
        _enroll.value = EnrollState.None
        bindFail(message)
    }

    /** Отчёт серверу: имя устройства и версия прошивки. */
    private suspend fun sendReport() {
        // reportPending is cleared only on success, so a failed report is retried by start() on
        // the next launch.
        val name = deviceName()
        when (val r = withContext(Dispatchers.IO) { api().report(name, App.firmware()) }) {
            ReportResult.Ok -> {
                store.reportPending = false
                note("сервер уведомлён: «$name», ${App.firmware()}", SRC_ENROLL)
            }
            is ReportResult.Failed ->
                note(
                    "report: ${r.message} — повторим при следующем запуске",
                    SRC_ENROLL,
                    LogLevel.WARN,
                )
        }
    }

    // === управление подключением ===

    fun setWanted(value: Boolean) {
        // Changing this restarts or stops standbyWatch and recomputes status.
        _wanted.value = value
    }

    /** Явное подключение из UI. */
    fun connect() {
        // Marking a user decision tells the launch policy that the user has chosen.
        launch.userDecided()
        setWanted(true)
        connectAfterLanCheck()
    }

    /** Флаг автозапуска. */
    var autostart: Boolean
        get() = store.autostart
        set(on) {
            // Enabling or disabling the boot receiver keeps boot-time start in step with the
            // stored flag.
            store.autostart = on
            BootReceiver.setEnabled(app, on)
            note(if (on) "автостарт включён" else "автостарт выключен")
        }

    /** Автоподключение при запуске. */
    var autoconnect: Boolean
        get() = store.autoconnect
        set(on) {
            store.autoconnect = on
            note(if (on) "автоподключение включено" else "автоподключение выключено")
        }

    /**
     * Решение об автоподключении при запуске; true — подключаться
     * (если не мешает другой VPN).
     */
    fun takeLaunch(cause: LaunchCause): Boolean {
        // The facts snapshot is taken before shouldConnect, so the decision uses the state at the
        // moment of the call.
        val facts = LaunchFacts(
            store.autostart,
            store.autoconnect,
            _enroll.value is EnrollState.Enrolled,
            tunnel.state.value is TunnelState.Down,
            _standby.value != null,
        )
        // Read before shouldConnect, so the boot note is written only for the first handled
        // launch.
        val once = !launch.handled
        val wants = launch.shouldConnect(cause, facts)
        // Logged only for a boot launch with autostart on, and only the first time.
        if (cause == LaunchCause.BOOT && facts.autostart && once) {
            note("автостарт: устройство включено")
        }
        // The other-VPN check runs only when the policy wants to connect; if it yields, wanted is
        // cleared and false is returned.
        if (wants && !yieldToOtherVpn()) {
            note("автоподключение при запуске", SRC_WG)
            return true
        }
        return false
    }

    /** Подъём из фона — только при выданном разрешении на VPN. */
    fun connectInBackground(vpnPermitted: () -> Boolean) {
        // Without VPN permission nothing changes except a warning in the log.
        if (vpnPermitted()) {
            setWanted(true)
            connectAfterLanCheck()
        } else {
            note("VPN не разрешён — подключение вручную", SRC_WG, LogLevel.WARN)
        }
    }

    /** Подключение, если привязка есть и туннель опущен. */
    fun connectIfEnrolled(reason: String) {
        // Does nothing unless the device is enrolled and the tunnel is fully Down, so Connecting
        // or Up states are left alone.
        if (_enroll.value is EnrollState.Enrolled && tunnel.state.value is TunnelState.Down) {
            note("подключение: $reason", SRC_WG)
            setWanted(true)
            connectAfterLanCheck()
        }
    }

    private fun connectInternal() {
        // Quietly returns without a config or while in standby.
        val config = (_enroll.value as? EnrollState.Enrolled)?.config ?: return
        if (_standby.value != null) return
        // Connecting is left alone; Up counts as a reconnect unless the status already reads
        // CONNECTED; Down is a fresh start.
        val reconnect = when (tunnel.state.value) {
            TunnelState.Connecting -> return
            // Up без CONNECTED — переподключение; уже CONNECTED — ничего не делаем.
            TunnelState.Up -> {
                if (status.value.state == ClientState.CONNECTED) return
                true
            }
            TunnelState.Down -> false
        }
        // The old error is cleared before validation, so a validation failure replaces it with a
        // fresh message.
        _connectError.value = null
        // Проверка конфига до подъёма.
        TunnelManager.validate(config)?.let { return connectFail(it) }
        // The actual bring-up runs in a coroutine and gets the reconnect flag chosen above.
        scope.launch { connectInternalStep(reconnect, config) }
    }

    /** Ошибка показа уведомления не фатальна — только в logcat. */
    private fun showNotification(text: String) {
        // Only the exception class name is logged, not its message.
        try {
            TunnelService.show(app, text)
        } catch (e: Exception) {
            Log.w(TAG, "уведомление: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Lowers the tunnel and clears wanted, which also stops standby monitoring.
     */
    fun disconnect() {
        launch.userDecided()
        setWanted(false)
        _connectError.value = null
        // expectDown is raised only while the tunnel is not Down, so it cannot stay set and hide a
        // later real drop.
        if (tunnel.state.value !is TunnelState.Down) expectDown = true
        scope.launch {
            // The notification is hidden only after the tunnel is down, and the note follows.
            tunnel.down()
            TunnelService.hide(app)
            note("туннель отключён", SRC_WG)
        }
    }

    /** Снятие привязки: туннель вниз, хранилище очищается. */
    fun unenroll() {
        // Nothing to undo when not enrolled.
        if (_enroll.value is EnrollState.None) return
        // Polling stops before the store is cleared, so a late config cannot re-enroll the device.
        pollJob?.cancel()
        pollJob = null
        connectRequested = false
        if (tunnel.state.value !is TunnelState.Down) expectDown = true
        scope.launch {
            // Everything else is reset only after the tunnel is down, so the store is cleared with
            // the tunnel already stopped.
            tunnel.down()
            TunnelService.hide(app)
            store.clear()
            _enroll.value = EnrollState.None
            _bindError.value = null
            _connectError.value = null
            // Written directly, bypassing setWanted.
            _wanted.value = false
            note("привязка снята, конфиг удалён", SRC_ENROLL)
        }
    }

    /**
     * Запись в общий лог (последние [LOG_LINES] строк) + logcat.
     */
    fun note(text: String, source: String = SRC_APP, level: LogLevel = LogLevel.INFO) {
        // ERROR goes to Log.e, WARN to Log.w, and every other level to Log.i.
        when (level) {
            LogLevel.ERROR -> Log.e(TAG, "$source: $text")
            LogLevel.WARN -> Log.w(TAG, "$source: $text")
            else -> Log.i(TAG, "$source: $text")
        }
        val line = LogLine(System.currentTimeMillis(), level, source, text)
        // Keeps the newest LOG_LINES lines: a 201st line drops the oldest.
        _log.value = (_log.value + line).takeLast(LOG_LINES)
    }

    fun clearLog() {
        _log.value = emptyList()
    }

    // === внутренности ===

    private fun bindFail(text: String) {
        // The error is kept for the UI and also logged at ERROR.
        _bindError.value = text
        note(text, SRC_ENROLL, LogLevel.ERROR)
    }

    /**
     * The text reaches the UI through status and is logged with a connect prefix.
     */
    internal fun connectFail(text: String) {
        _connectError.value = text
        note("подключение: $text", SRC_WG, LogLevel.ERROR)
    }

    /**
     * A new client is built on each call, so it always uses the current serverUrl and serial.
     */
    internal fun api(): EnrollApi =
        EnrollApi(store.serverUrl, serial, App.USER_AGENT)

    /**
     * Имя устройства для сервера: Settings.Global device_name, если есть;
     * иначе «Производитель Модель». Без управляющих символов, не длиннее 64.
     */
    private fun deviceName(): String {
        // Any exception while reading the setting is treated as no name.
        val named = try {
            Settings.Global.getString(app.contentResolver, "device_name")
        } catch (e: Exception) {
            null
        }
        // A blank name falls back to manufacturer and model.
        val raw = named?.takeIf { it.isNotBlank() } ?: "${Build.MANUFACTURER} ${Build.MODEL}"
        // A second trim removes spaces left by the 64-character cut; an empty result becomes
        // android.
        return raw.trim()
            .filterNot { it.isISOControl() }
            .take(64)
            .trim()
            .ifEmpty { "android" }
    }

    companion object {
        private const val TAG = "ClientController"
        /**
         * Cap on the shared log length.
         */
        private const val LOG_LINES = 200
        /**
         * Number of RTT probes replayed to a new subscriber.
         */
        private const val PROBE_HISTORY = 30
        internal const val LAN_SETTLE_MS = 500L
        /**
         * Ticker period; RTT probes run on every second tick.
         */
        private const val TICK_MS = 2000L
        /**
         * The only role, besides an empty one, that enroll accepts.
         */
        private const val ROLE_CLIENT = "CLIENT"
        /**
         * Source tags used in the shared log and in logcat lines.
         */
        const val SRC_APP = "app"
        const val SRC_ENROLL = "enroll"
        const val SRC_WG = "wg"
        const val SRC_NET = "net"
    }
}
