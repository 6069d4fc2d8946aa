/*
 * Turns a pairing link into a PairingInfo, checking the scheme and host, then the host address,
 * port and key in that order. Each check fails through require with an IllegalArgumentException
 * whose message is meant for the user. The relay pair id comes from authoritativeRelayPairId,
 * given the decoded key and the optional pairID parameter.
 */
package com.elteren.grokdesk.remote

import android.net.Uri
import java.util.Base64

/**
 * A parsed pairing link, e.g.
 * modeload://pair?host=192.168.1.20&port=48620&key=BASE64URL&name=Studio&relay=https://relay/x
 * (grokdesk:// is read the same way). The key is the 32-byte AES-GCM pairing key.
 */
class PairingInfo(
    val uri: String,
    val name: String,
    val host: String,
    val port: Int,
    val relayUrl: String?,
    val pairId: String,
    val key: ByteArray,
) {
    companion object {
        fun parse(link: String): PairingInfo {
            val text = link.trim()
            val uri = Uri.parse(text)
            require(uri.scheme in setOf("modeload", "grokdesk") && uri.host == "pair") {
                "This is not a modeload pairing link."
            }
            val host = uri.getQueryParameter("host")?.trim()
            require(!host.isNullOrEmpty()) { "The pairing link has no host address." }
            val port = uri.getQueryParameter("port")?.toIntOrNull()
            // Non-numeric ports become null and fail this check, as do out-of-range numbers such
            // as 0 or 70000.
            require(port != null && port in 1..65535) { "The pairing link has no valid port." }
            val encodedKey = uri.getQueryParameter("key").orEmpty().trim()
            // Uses the URL-safe Base64 alphabet. A decoding failure is caught and becomes null, so
            // malformed and missing keys both end at the 32-byte size check.
            val key = runCatching { Base64.getUrlDecoder().decode(encodedKey) }.getOrNull()
            require(key != null && key.size == 32) { "The pairing key must be 256 bits." }
            return PairingInfo(
                uri = text,
                name = uri.getQueryParameter("name")?.takeIf(String::isNotBlank) ?: "Mac",
                host = host,
                port = port,
                relayUrl = uri.getQueryParameter("relay")?.takeIf(String::isNotBlank),
                pairId = authoritativeRelayPairId(key, uri.getQueryParameter("pairID").orEmpty()),
                key = key,
            )
        }
    }
}
