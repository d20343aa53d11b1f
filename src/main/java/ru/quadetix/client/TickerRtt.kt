package ru.quadetix.client

import ru.quadetix.client.net.Probe

// RTT туннеля через TCP-зонд Probe.tcpRttMs() с параметрами по умолчанию.
internal suspend fun tickerRtt(): Long? = Probe.tcpRttMs()
