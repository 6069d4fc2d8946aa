package com.elteren.grokdesk.remote

internal const val PAIRING_RELAY_URL = "https://pairing-relay.example/remote/connect"

internal val PAIRING_CODE_CHARACTERS = "23456789ABCDEFGHJKMNPQRSTUVWXYZ".toSet()

/**
 * Example: "abcd-2345" becomes "ABCD2345". Codes containing 0, 1, I, L or O are rejected.
 */
internal fun normalizePairingCode(value: String): String? = value.uppercase()
    .filterNot { it == '-' || it.isWhitespace() }
    .takeIf { it.length == 8 && it.all { character -> character in PAIRING_CODE_CHARACTERS } }
