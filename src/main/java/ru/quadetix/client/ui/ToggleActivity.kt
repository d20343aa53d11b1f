/*
 * The widget button's target: it reads the controller's current state, disconnects while active,
 * and otherwise launches the VPN consent dialog when vpnConsentIntent returns one. It stays alive
 * only while that dialog is open; in every other path it finishes within onCreate.
 */
package ru.quadetix.client.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import ru.quadetix.client.App
import ru.quadetix.client.core.ClientState

/** Цель кнопки виджета: переключает подключение без своего окна. */
class ToggleActivity : ComponentActivity() {

    private val controller get() = (application as App).controller

    /**
     * Registered at construction, as the activity result API requires; the consent result goes to
     * onVpnConsent, and the activity then finishes.
     */
    private val vpnConsent = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        onVpnConsent(controller, result.resultCode)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (controller.status.value.state) {
            ClientState.CONNECTED, ClientState.STANDBY, ClientState.CONNECTING ->
                controller.disconnect()
            // Without consent yet, the dialog's answer finishes this activity.
            ClientState.DISCONNECTED, ClientState.ERROR ->
                vpnConsentIntent(controller)?.let { vpnConsent.launch(it); return }
            else -> Unit
        }
        finish()
    }
}
