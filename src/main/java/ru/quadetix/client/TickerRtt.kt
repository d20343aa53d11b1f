package ru.quadetix.client

import ru.quadetix.client.net.Probe

// RTT туннеля через TCP-зонд Probe.tcpRttMs() до сервера дашборда из настроек.
internal suspend fun tickerRtt(host: String, port: Int): Long? = Probe.tcpRttMs(host, port)
