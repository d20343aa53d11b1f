package ru.quadetix.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import ru.quadetix.client.core.RouterLan

/**
 * LAN-watcher цикл для standby-режима. Корутина пушит в триггер-очередь
 * при сменах сети; плюс страховочный прогон каждые 10s. После срабатывания
 * триггера ждём 500ms перед проверкой.
 */
internal suspend fun ClientController.standbyWatchLoop(scope: CoroutineScope) {
    // Conflated, so bursts of network changes collapse into one pending trigger.
    val trigger = Channel<Unit>(Channel.CONFLATED)
    scope.launch {
        lan.changes().collect(StandbyTriggerCollector(trigger))
    }
    // Drop any trigger already pending; the initial evaluation covers it.
    trigger.tryReceive()
    evaluateStandby() // начальный прогон
    while (true) {
        // A 10s timeout gives false, so evaluation still runs without a trigger.
        val fired = withTimeoutOrNull(RouterLan.CHECK_INTERVAL_MS) { trigger.receive() } != null
        if (fired) delay(ClientController.LAN_SETTLE_MS) // гасим дёрганье сети
        trigger.tryReceive() // коалесцируем накопившееся
        evaluateStandby()
    }
}
