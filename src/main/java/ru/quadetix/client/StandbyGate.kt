package ru.quadetix.client

/** Standby watching applies only when enabled and the device is enrolled. */
internal fun standbyGate(enabled: Boolean, state: EnrollState): Boolean =
    enabled && state is EnrollState.Enrolled
