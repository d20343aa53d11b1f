package ru.quadetix.client

import ru.quadetix.client.core.WgConfig

/**
 * Bring the tunnel device up with the resolved config. With [restart] a
 * reconnect note is logged first. On success the address and endpoint are
 * logged and stats refreshed; otherwise the failure goes to [connectFail].
 */
internal suspend fun ClientController.connectInternalStep(restart: Boolean, cfg: WgConfig) {
    if (restart) {
        note("переподключение: туннель снимаем и поднимаем заново", ClientController.SRC_WG)
    }
    // tunnel.up returns null on success; any non-null value is the failure, and stats are
    // refreshed only after success.
    when (val failure = tunnel.up(cfg)) {
        null -> {
            note("туннель поднят: ${cfg.addressText} → ${cfg.endpoint}", ClientController.SRC_WG)
            tunnel.refreshStats()
        }
        else -> connectFail(failure)
    }
}
