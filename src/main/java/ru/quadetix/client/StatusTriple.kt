package ru.quadetix.client

import ru.quadetix.client.core.StandbyInfo

/**
 * Returns a Triple with enrollment state, a flag, and standby info.
 */
internal fun statusTriple(state: EnrollState, enabled: Boolean, info: StandbyInfo?): Triple<EnrollState, Boolean, StandbyInfo?> =
    Triple(state, enabled, info)
