package ru.quadetix.client.ui

import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import ru.quadetix.client.App
import ru.quadetix.client.LogLevel
import ru.quadetix.client.R
import ru.quadetix.client.core.ClientState

/** Цель кнопки виджета: переключает подключение без своего окна. */
class ToggleActivity : ComponentActivity() {

    private val controller get() = (application as App).controller

    private val vpnConsent = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            controller.connect()
        } else {
            controller.setWanted(false)
            controller.note(getString(R.string.vpn_denied), "wg", LogLevel.WARN)
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (controller.status.value.state) {
            ClientState.CONNECTED, ClientState.STANDBY, ClientState.CONNECTING ->
                controller.disconnect()
            ClientState.DISCONNECTED, ClientState.ERROR -> if (askConsent()) return
            else -> Unit
        }
        finish()
    }

    /** Подключиться с согласием VPN; true — ждём ответ диалога. */
    private fun askConsent(): Boolean {
        val intent = try {
            VpnService.prepare(this)
        } catch (e: Exception) {
            controller.setWanted(false)
            controller.note(getString(R.string.vpn_unavailable), "wg", LogLevel.ERROR)
            return false
        }
        if (intent == null) {
            controller.connect()
            return false
        }
        vpnConsent.launch(intent)
        return true
    }
}
