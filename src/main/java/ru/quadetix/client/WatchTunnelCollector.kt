package ru.quadetix.client

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

import ru.quadetix.client.tunnel.TunnelService
import ru.quadetix.client.tunnel.TunnelState

/**
 * Наблюдатель состояния туннеля. При выходе в Down сбрасывает задержку и кэш зондов.
 * Если туннель упал из Up не по нашей воле (expectDown не выставлен) и подключение желаемо:
 *  • VPN отозван (takeRevoked) — снимаем желание и пишем предупреждение;
 *  • иначе — пишем предупреждение и через 3 с переподключаемся, если всё ещё нужно.
 */
internal class WatchTunnelCollector(
    private var prev: TunnelState,
    private val controller: ClientController,
) : FlowCollector<TunnelState> {
    override suspend fun emit(value: TunnelState) {
        // Stamp only on the transition into Up, so repeated Up emissions keep the original start
        // time.
        if (value is TunnelState.Up && prev !is TunnelState.Up) controller.tunnelUpSinceMs = System.currentTimeMillis()
        if (value is TunnelState.Down) {
            controller.tunnelUpSinceMs = -1L
            controller._latencyMs.value = null
            controller._probes.resetReplayCache()
            val revoked = controller.tunnel.takeRevoked()
            // React only to an unrequested drop from Up while a connection is wanted; Down after
            // Down or an expected stop does nothing here.
            if (prev is TunnelState.Up && !controller.expectDown && controller._wanted.value) {
                if (revoked) {
                    controller.setWanted(false)
                    controller.note(
                        "VPN занят другим приложением или отключён в настройках системы — подключение вручную",
                        ClientController.SRC_WG,
                        LogLevel.WARN,
                    )
                } else {
                    controller.note("туннель снят системой — переподключение", ClientController.SRC_WG, LogLevel.WARN)
                    controller.scope.launch { // пауза перед переподключением
                        delay(3_000)
                        // Recheck after the pause, since within 3 s the user may have
                        // disconnected, the tunnel may be back, or standby may have started.
                        if (controller._wanted.value && controller.tunnel.state.value is TunnelState.Down
                            && controller._standby.value == null && !controller.yieldToOtherVpn()
                        ) controller.connectAfterLanCheck()
                    }
                }
            }
            // Cleared on every Down, so one expected stop suppresses the reaction exactly once.
            controller.expectDown = false
            // Уведомление службы прячем, только если нет режима ожидания.
            if (controller._standby.value == null) TunnelService.hide(controller.app)
        }
        // Updated last so the checks above compare against the previous state.
        prev = value
    }
}
