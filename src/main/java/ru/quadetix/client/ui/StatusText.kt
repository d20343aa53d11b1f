package ru.quadetix.client.ui

import android.content.Context
import ru.quadetix.client.R
import ru.quadetix.client.core.ClientState
import ru.quadetix.client.core.Fault
import ru.quadetix.client.core.Status

/** Тексты статуса для экрана, виджета и уведомления. */
object StatusText {

    /** Главная строка статуса; в ERROR — причина сбоя. */
    fun label(context: Context, status: Status): String = when (status.state) {
        ClientState.UNBOUND -> context.getString(R.string.state_unbound)
        ClientState.WAITING -> context.getString(R.string.state_waiting)
        ClientState.DISCONNECTED -> context.getString(R.string.state_disconnected)
        ClientState.CONNECTING -> context.getString(R.string.state_connecting)
        ClientState.CONNECTED -> context.getString(R.string.state_connected_vpn)
        ClientState.STANDBY -> context.getString(R.string.state_standby)
        ClientState.ERROR -> when (val f = status.fault) {
            // A negative age means no handshake at all.
            is Fault.Silent -> if (f.handshakeAgeSec >= 0) {
                context.getString(R.string.error_silent, Format.agoSec(f.handshakeAgeSec))
            } else {
                context.getString(R.string.error_silent_never)
            }
            is Fault.Tunnel -> f.message
            null -> context.getString(R.string.error_unknown)
        }
    }

    /** Подстрока дежурства: роутер и шлюз; пустая без сведений о дежурстве. */
    fun standbySub(context: Context, status: Status): String =
        status.standby?.let { context.getString(R.string.sub_standby, it.label, it.gateway) } ?: ""
}
