/*
 * Classifies wg-quick style config text, checks and normalises WireGuard keys, masks secret values
 * for display, and parses a full config into a WgConfig. parse reads the text line by line, tracks
 * the current section in a Section value, and collects fields in local variables. Required fields
 * are checked only after the loop, in a fixed order, before the WgConfig is built. The result is
 * then rejected if tunnelRoutes() is empty. normaliseKey and parseEndpoint return null on failure,
 * and parse turns that into a WgConfigException.
 */
package ru.quadetix.client.core

import java.util.Base64

/**
 * Разбор wg-quick-конфигов: router-конфиг (есть `ROUTER_NUM`) и
 * client-конфиг (есть `[Interface]`).
 */
object WgConfigParser {

    /** Router-конфиг содержит сервисное поле `ROUTER_NUM`. */
    private val routerRe = Regex("^\\s*ROUTER_NUM\\s*=", RegexOption.MULTILINE)
    /**
     * MULTILINE lets ^ match at the start of every line, so a header is found anywhere in the
     * text.
     */
    private val interfaceRe = Regex("^\\s*\\[Interface\\]", RegexOption.MULTILINE)

    /** Узнать тип конфига. */
    fun detectKind(text: String): ConfigKind = when {
        // The router check runs first, so text containing both ROUTER_NUM and [Interface] is
        // classified as ROUTER.
        routerRe.containsMatchIn(text) -> ConfigKind.ROUTER
        interfaceRe.containsMatchIn(text) -> ConfigKind.CLIENT
        else -> ConfigKind.UNKNOWN
    }

    /**
     * Валидация и нормализация ключа WireGuard: base64 ровно 32 байта с
     * каноническим padding. Возвращает нормализованную строку или `null`.
     */
    fun normaliseKey(b64: String): String? {
        val s = b64.trim()
        // 32 bytes encode to exactly 44 base64 characters ending in a single '='; other lengths
        // are rejected before decoding.
        if (s.length != 44 || !s.endsWith("=")) return null
        val raw = try {
            Base64.getDecoder().decode(s)
        } catch (e: IllegalArgumentException) {
            return null
        }
        if (raw.size != 32) return null
        // Re-encoding rejects inputs whose last character carries nonzero unused bits: they decode
        // to 32 bytes but do not encode back to the same string.
        if (Base64.getEncoder().encodeToString(raw) != s) return null
        return s
    }

    /**
     * Only ASCII letters, digits, dots and hyphens are allowed, so any host containing a colon
     * fails.
     */
    private val hostRe = Regex("^[A-Za-z0-9.-]{1,253}$")
    /**
     * Group 1 keeps the key name, spaces and '=' so only the value is replaced; IGNORE_CASE
     * matches the same spellings that parse accepts after lowercasing.
     */
    private val secretRe =
        Regex("""^(\s*(?:PrivateKey|PresharedKey)\s*=\s*).*$""",
            setOf(RegexOption.MULTILINE, RegexOption.IGNORE_CASE))

    /** Заменяет значения PrivateKey/PresharedKey на «(скрыто)». */
    fun mask(text: String): String =
        secretRe.replace(text) { "${it.groupValues[1]}(скрыто)" }

    /**
     * Разобрать и полностью проверить конфиг. Бросает [WgConfigException] с
     * причиной ошибки.
     */
    fun parse(text: String): WgConfig {
        var private: String? = null
        var addr: Long? = null
        var clientNum = 0
        var peerCount = 0
        var currentPublic: String? = null
        var currentPsk: String? = null
        var endpointHost: String? = null
        var endpointPort = 0
        var keepaliveSec = 0
        val currentPrefixes = arrayListOf<Ipv4Prefix>()

        var section = Section.NONE
        // Splits on '\n' only; a trailing '\r' from CRLF text is removed by the trim below.
        for ((index, rawLine) in text.split('\n').withIndex()) {
            val line = index + 1
            // Everything after the first '#' is dropped, including a '#' inside a value.
            val noComment = rawLine.substringBefore('#').trim()
            if (noComment.isEmpty()) continue

            if (noComment.startsWith("[")) {
                when {
                    noComment.equals("[Interface]", ignoreCase = true) ->
                        section = Section.INTERFACE
                    noComment.equals("[Peer]", ignoreCase = true) -> {
                        // Every [Peer] header increments the count; a second header alone does not
                        // throw here, only a key under it or the final count check.
                        peerCount++
                        section = Section.PEER
                    }
                    else -> throw WgConfigException(
                        "строка $line: неизвестная секция $noComment"
                    )
                }
                continue
            }

            val eq = noComment.indexOf('=')
            // -1 means there is no '=' and 0 means the key is empty; an empty value is still
            // accepted.
            if (eq <= 0) {
                throw WgConfigException(
                    "строка $line: ожидалось «ключ = значение»"
                )
            }
            // Keys are lowercased, so PrivateKey and privatekey are the same; a repeated key
            // overwrites the earlier value.
            val key = noComment.substring(0, eq).trim().lowercase()
            val value = noComment.substring(eq + 1).trim()

            when (section) {
                Section.INTERFACE -> when (key) {
                    "privatekey" -> {
                        private = normaliseKey(value)
                            ?: throw WgConfigException("PrivateKey — не ключ WireGuard")
                    }
                    "address" -> for (part in value.split(',')) {
                        val a = part.trim()
                        if (a.isEmpty() || ':' in a) continue  // IPv6 игнорируем
                        // addr persists across the whole loop, so a second IPv4 address throws
                        // even when it is on another Address line.
                        if (addr != null) {
                            throw WgConfigException("больше одного IPv4-адреса в Address")
                        }
                        val ip = Ipv4Prefix.parse(a.substringBefore('/'))
                            ?: throw WgConfigException("Address $a неверен")
                        addr = ip.addr
                        // A result of 0 is kept here and rejected after the loop as a non-client
                        // address.
                        clientNum = Addressing.clientNumberFromWgAddress(a)
                    }
                    // Остальные ключи игнорируем.
                    else -> {}
                }
                Section.PEER -> {
                    // Checked per key line, so an empty second [Peer] section is caught only by
                    // the peerCount != 1 check below.
                    if (peerCount > 1) {
                        throw WgConfigException("больше одной секции [Peer]")
                    }
                    when (key) {
                        "publickey" -> {
                            currentPublic = normaliseKey(value)
                                ?: throw WgConfigException("PublicKey — не ключ WireGuard")
                        }
                        "presharedkey" -> {
                            currentPsk = normaliseKey(value)
                                ?: throw WgConfigException("PresharedKey — не ключ WireGuard")
                        }
                        "endpoint" -> {
                            val ep = parseEndpoint(value)
                                ?: throw WgConfigException("Endpoint $value неверен")
                            endpointHost = ep.first
                            endpointPort = ep.second
                        }
                        "allowedips" -> for (part in value.split(',')) {
                            val a = part.trim()
                            if (a.isEmpty() || ':' in a) continue  // IPv6 отбрасываем
                            currentPrefixes.add(
                                Ipv4Prefix.parse(a)
                                    ?: throw WgConfigException("AllowedIPs: запись $a неверна")
                            )
                        }
                        "persistentkeepalive" -> {
                            // Both "off" and "0" give 0; "25" gives 25, while "70000" or "abc"
                            // throws.
                            keepaliveSec = if (value.equals("off", ignoreCase = true)) {
                                0
                            } else {
                                value.toIntOrNull()?.takeIf { it in 0..65535 }
                                    ?: throw WgConfigException("PersistentKeepalive неверен")
                            }
                        }
                        // Остальные ключи игнорируем.
                        else -> {}
                    }
                }
                // Any key=value line before the first section header is an error.
                Section.NONE -> throw WgConfigException(
                    "строка $line: ключ вне секции"
                )
            }
        }

        // Окончательная сборка — с проверкой в фиксированном порядке.
        val priv = private ?: throw WgConfigException("нет PrivateKey")
        // Checks run in this order: private key, address, client number, peer count, public key,
        // endpoint; the first failure is the one reported.
        val address = addr ?: throw WgConfigException("нет IPv4-адреса в Address")
        if (clientNum == 0) {
            throw WgConfigException(
                "Address ${ipv4ToString(address)} — не клиентский (10.0.0.200–254)"
            )
        }
        if (peerCount != 1) {
            throw WgConfigException("нужна ровно одна секция [Peer]")
        }
        val pub = currentPublic ?: throw WgConfigException("нет PublicKey пира")
        // endpointPort needs no separate check, because it is set together with the host and
        // parseEndpoint has already limited it to 1..65535.
        val host = endpointHost ?: throw WgConfigException("нет Endpoint")
        val config = WgConfig(
            privateKey = priv,
            address = address,
            number = clientNum,
            peerPublicKey = pub,
            presharedKey = currentPsk,
            endpointHost = host,
            endpointPort = endpointPort,
            allowedIps = currentPrefixes.toList(),
            persistentKeepalive = keepaliveSec,
        )
        // Whether a prefix counts as a tunnel route is decided by WgConfig.tunnelRoutes, so this
        // check can only run on a built config.
        if (config.tunnelRoutes().isEmpty()) {
            throw WgConfigException("в AllowedIPs нет ни одной сети QUADETIX")
        }
        return config
    }

    /**
     * Разбирает `host:port`; хост в квадратных скобках (IPv6) не принимается,
     * порт — от 1 до 65535.
     */
    private fun parseEndpoint(v: String): Pair<String, Int>? {
        // The last colon splits host from port, so "host.lan:51820" gives ("host.lan", 51820); an
        // unbracketed IPv6 address leaves colons in the host and fails hostRe.
        val colon = v.lastIndexOf(':')
        if (colon <= 0) return null
        val host = v.substring(0, colon).trim()
        if (host.startsWith("[") && host.endsWith("]")) return null
        if (!hostRe.matches(host)) return null
        val port = v.substring(colon + 1).trim().toIntOrNull() ?: return null
        if (port !in 1..65535) return null
        return host to port
    }

    /**
     * NONE is the state before the first section header.
     */
    private enum class Section { NONE, INTERFACE, PEER }
}
