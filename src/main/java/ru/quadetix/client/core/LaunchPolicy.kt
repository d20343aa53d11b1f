package ru.quadetix.client.core

/** Решает, подключаться ли при запуске; решение принимается один раз. */
class LaunchPolicy {
    var handled: Boolean = false
        private set

    /** Решение принято пользователем; автоподключение больше не выполняется. */
    fun userDecided() { handled = true }

    /** Подключаться ли сейчас. При загрузке без автостарта — нет,
     *  не расходуя решение; иначе решение расходуется. */
    fun shouldConnect(cause: LaunchCause, f: LaunchFacts): Boolean {
        // Returns before handled is set, so a later window launch still decides.
        if (cause == LaunchCause.BOOT && !f.autostart) return false
        if (handled) return false
        // Set before the facts are checked: any launch reaching here spends the decision even when
        // the answer is false.
        handled = true
        return f.autoconnect && f.enrolled && f.tunnelDown && !f.standby
    }
}
