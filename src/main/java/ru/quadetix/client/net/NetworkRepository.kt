package ru.quadetix.client.net

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import ru.quadetix.client.LogLevel
import ru.quadetix.client.core.NetworkJson
import ru.quadetix.client.core.NetworkJsonException
import ru.quadetix.client.core.NetworkSnapshot
import ru.quadetix.client.enroll.HttpResponse

/**
 * Цикл каждые [POLL_MS] тянет с сервера граф соседства и отдаёт его в [view].
 * Сеть — на IO-диспетчере; полный `/network` пробуем первым, при 404/401
 * сваливаемся на `/boards`. Ошибка пишется в [View.error], в лог — не чаще раза в [ERROR_LOG_MIN_MS].
 */
class NetworkRepository(
    private val scope: CoroutineScope,
    private val http: HttpGet = UrlConnectionGet(),
    private val baseUrl: String = DASHBOARD_URL,
    private val log: (LogLevel, String) -> Unit = { _, _ -> },
) {

    /** Последнее состояние графа; [fetchedAtMs]=0 до первого ответа. [error] ≠ null — сервер не дал карту. */
    data class View(val snapshot: NetworkSnapshot?, val fetchedAtMs: Long, val error: String?, val active: Boolean)

    // The snapshot survives errors and stopping; only error and active are reset.
    private val _view = MutableStateFlow(View(null, 0L, null, false))
    val view: StateFlow<View> = _view.asStateFlow()

    private var job: Job? = null
    private var lastErrorLogMs = 0L
    /** Сначала пробуем полный /network; после 404/401 обычные циклы идут сразу на /boards. */
    private var preferBoards = false

    /** Запуск/остановка опроса. */
    fun setActive(on: Boolean) {
        // A non-null job means polling is running, so repeated calls with the same value do
        // nothing.
        if (on == (job != null)) return
        if (on) {
            job = scope.launch { loop() }
        } else {
            job?.cancel(); job = null
            // The error is cleared so a stopped poller shows no stale failure; the last snapshot
            // is kept.
            _view.update { it.copy(active = false, error = null) }
        }
    }

    private suspend fun loop() {
        // Every start tries the full /network first again.
        preferBoards = false
        _view.update { it.copy(error = null, active = true) }
        var cycle = 0
        while (true) {
            // В каждом 6-м цикле (~раз в минуту) заново пробуем полный /network.
            fetchOnce(retryNetwork = cycle % 6 == 0)
            // Cycle 0 also retries /network; with POLL_MS of 10 s, cycles 0, 6, 12 land every 60
            // s.
            cycle++
            delay(POLL_MS)
        }
    }

    private suspend fun fetchOnce(retryNetwork: Boolean) {
        // Blocking HTTP runs on IO; the state updates below run back in the scope's context.
        when (val r = withContext(Dispatchers.IO) { fetch(retryNetwork) }) {
            is Result.Ok -> {
                if (_view.value.error != null) log(LogLevel.INFO, "карта сети снова получена")
                // Смену полной↔урезанной карты логируем только при самой смене, а не каждый цикл.
                val modeChanged = _view.value.snapshot?.partial != r.snapshot.partial
                // The snapshot is null before the first success, so the first result always logs
                // its mode.
                if (modeChanged) log(LogLevel.INFO, if (r.snapshot.partial) "карта сети: только борта (/boards), без радиосвязей" else "карта сети: полные данные (/network)")
                _view.update { it.copy(snapshot = r.snapshot, fetchedAtMs = System.currentTimeMillis(), error = null) }
            }
            is Result.Err -> {
                val now = System.currentTimeMillis()
                // Пишем в лог только при смене ошибки и не чаще раза в [ERROR_LOG_MIN_MS].
                // UI при этом обновляем всегда.
                val changed = _view.value.error != r.message
                // A repeated identical error is never logged; a new one within 60 s of the last
                // logged line shows only in the UI.
                if (changed && now - lastErrorLogMs >= ERROR_LOG_MIN_MS) {
                    lastErrorLogMs = now
                    log(LogLevel.WARN, "карта сети: ${r.message}")
                }
                _view.update { it.copy(error = r.message) }
            }
        }
    }

    private sealed interface Result {
        data class Ok(val snapshot: NetworkSnapshot) : Result
        data class Err(val message: String) : Result
    }

    // Only IOException and NetworkJsonException become Err; any other exception leaves fetch.
    private fun fetch(retryNetwork: Boolean): Result = try {
        // Полный /network — пока он не сменён на /boards или когда запрошен повтор; иначе сразу /boards.
        if (!preferBoards || retryNetwork) {
            val r = http.get("$baseUrl$NETWORK_PATH")
            if (r.code == 200) {
                // A 200 on a periodic retry switches back from /boards.
                preferBoards = false
                Result.Ok(NetworkJson.parseNetwork(String(r.body, Charsets.UTF_8)))
            } else if (r.code == 404 || r.code == 401) {
                // /network недоступен — берём /boards и запоминаем.
                preferBoards = true
                // The fallback runs in the same cycle, so that cycle still yields data.
                boards()
            } else Result.Err("HTTP ${r.code}")
        } else {
            boards()
        }
    } catch (e: IOException) {
        Result.Err(netError(e))
    } catch (e: NetworkJsonException) {
        Result.Err(e.message ?: "ответ не разобран")
    }

    // A /boards failure leaves preferBoards unchanged.
    private fun boards(): Result {
        val r = http.get("$baseUrl$BOARDS_PATH")
        return if (r.code == 200) Result.Ok(NetworkJson.parseBoards(String(r.body, Charsets.UTF_8))) else Result.Err("HTTP ${r.code}")
    }

    // Понятное сообщение по классу ошибки.
    private fun netError(e: IOException): String = when (e) {
        is SocketTimeoutException -> "сервер не ответил за ${HTTP_TIMEOUT_MS / 1000} с"
        is ConnectException -> "нет соединения с ${URL(baseUrl).host}"
        else -> e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
    }

    companion object {
        /**
         * Six polls make one minute, matching ERROR_LOG_MIN_MS and the /network retry beat.
         */
        const val POLL_MS = 10_000L
        const val ERROR_LOG_MIN_MS = 60_000L
        const val DASHBOARD_URL = "http://10.0.0.1:8080"
        const val DASHBOARD_HOST = "10.0.0.1"
        const val DASHBOARD_PORT = 8080
        const val NETWORK_PATH = "/api/client/network"
        const val BOARDS_PATH = "/api/client/boards"
        const val HTTP_TIMEOUT_MS = 8_000
    }
}
