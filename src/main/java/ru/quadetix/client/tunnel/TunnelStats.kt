package ru.quadetix.client.tunnel

/** Счётчики туннеля; [lastHandshakeEpochMs] = 0 — рукопожатия ещё не было. */
data class TunnelStats(val rxBytes: Long, val txBytes: Long, val lastHandshakeEpochMs: Long)
