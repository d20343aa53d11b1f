/*
 * Persists the client's enrollment state, config text, server and dashboard addresses, and two
 * switches in one private SharedPreferences file. Every property reads prefs afresh on each
 * access, so nothing is cached except the lazy serial. Enrollment goes through setWaiting, then
 * setEnrolled, and clear drops it back to NONE. Most writes go through edit, which applies
 * asynchronously; saveConfig alone commits synchronously, so its caller learns whether the write
 * reached disk.
 */
package ru.quadetix.client.store

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.UUID
import ru.quadetix.client.core.Serial
import ru.quadetix.client.enroll.EnrollApi
import ru.quadetix.client.net.NetworkRepository

/**
 * Состояние привязки, конфиг и настройки — в приватных SharedPreferences.
 */
class ConfigStore(private val context: Context) {
    enum class State { NONE, WAITING, ENROLLED }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("quadetix", Context.MODE_PRIVATE)

    /**
     * A missing key reads as NONE; a stored name that matches no State constant makes valueOf
     * throw.
     */
    val state: State
        get() = State.valueOf(prefs.getString(K_STATE, null) ?: State.NONE.name)

    /** Серийник из ANDROID_ID; без него — из однажды созданного и сохранённого UUID. */
    val serial: String by lazy {
        // Computed once per instance: ANDROID_ID is tried first, and deviceId() is used when it is
        // null or fromDeviceId yields null for it.
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.let(Serial::fromDeviceId)
            ?: Serial.fromDeviceId(deviceId())!!
    }

    /**
     * Falls back to the default until a value has been set.
     */
    var serverUrl: String
        get() = prefs.getString(K_SERVER, null) ?: EnrollApi.DEFAULT_URL
        set(v) = edit { putString(K_SERVER, v) }

    /** Адрес дашборда (карта сети, замер RTT). */
    var dashboardUrl: String
        get() = prefs.getString(K_DASHBOARD, null) ?: NetworkRepository.DASHBOARD_URL
        set(v) = edit { putString(K_DASHBOARD, v) }

    /**
     * Reads 0 before setWaiting or setEnrolled, and again after clear.
     */
    val number: Int get() = prefs.getInt(K_NUMBER, 0)
    val role: String get() = prefs.getString(K_ROLE, null).orEmpty()
    val lastPublicKey: String? get() = prefs.getString(K_PUBKEY, null)

    /** Отчёт серверу ещё не доставлен. */
    var reportPending: Boolean
        get() = prefs.getBoolean(K_REPORT, false)
        set(v) = edit { putBoolean(K_REPORT, v) }

    var autostart: Boolean
        get() = prefs.getBoolean(K_AUTOSTART, false)
        set(v) = edit { putBoolean(K_AUTOSTART, v) }

    var autoconnect: Boolean
        get() = prefs.getBoolean(K_AUTOCONNECT, false)
        set(v) = edit { putBoolean(K_AUTOCONNECT, v) }

    /**
     * Null until the first saveConfig, and again after clear.
     */
    fun loadConfig(): String? = prefs.getString(K_CONFIG, null)

    /** true — конфиг записан на диск. */
    fun saveConfig(text: String): Boolean = prefs.edit().putString(K_CONFIG, text).commit()

    /**
     * All three keys go in one editor, so they are applied together.
     */
    fun setWaiting(number: Int, role: String) = edit {
        putString(K_STATE, State.WAITING.name).putInt(K_NUMBER, number).putString(K_ROLE, role)
    }

    /** Привязка завершена; отчёт серверу ставится в очередь. */
    fun setEnrolled(number: Int, publicKey: String) = edit {
        // Also sets report_pending; it stays true until a caller sets reportPending to false.
        putString(K_STATE, State.ENROLLED.name).putInt(K_NUMBER, number)
            .putString(K_PUBKEY, publicKey).putBoolean(K_REPORT, true)
    }

    /** Снимает привязку; ключ, серийник, адреса и переключатели остаются. */
    fun clear() = edit {
        // Without K_STATE the state reads NONE, and without K_CONFIG loadConfig returns null;
        // K_PUBKEY and K_DEVICE are kept.
        remove(K_STATE).remove(K_NUMBER).remove(K_ROLE).remove(K_CONFIG).remove(K_REPORT)
    }

    /**
     * The first call stores a random UUID, and later calls return that stored value, so the
     * fallback serial stays stable across restarts.
     */
    private fun deviceId(): String = prefs.getString(K_DEVICE, null)
        ?: UUID.randomUUID().toString().also { id -> edit { putString(K_DEVICE, id) } }

    /**
     * apply() updates the in-memory prefs at once, so getters see the new value straight away,
     * while the disk write finishes in the background.
     */
    private inline fun edit(block: SharedPreferences.Editor.() -> Unit) =
        prefs.edit().apply(block).apply()

    /**
     * These strings are the stored key names; renaming one orphans values already saved under the
     * old name.
     */
    private companion object {
        const val K_STATE = "state"
        const val K_NUMBER = "number"
        const val K_ROLE = "role"
        const val K_PUBKEY = "last_public_key"
        const val K_CONFIG = "config"
        const val K_REPORT = "report_pending"
        const val K_SERVER = "server_url"
        const val K_DASHBOARD = "dashboard_url"
        const val K_AUTOSTART = "autostart"
        const val K_AUTOCONNECT = "autoconnect"
        const val K_DEVICE = "device_id"
    }
}
