/*
 * Unit-tests PairingInfo.parse with a 32-byte key encoded as unpadded URL-safe Base64. A full link
 * yields every field, with the pair ID derived from the key, and each malformed link fails with
 * its own message.
 */
package com.elteren.grokdesk.remote

import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingInfoTest {
    private val key = ByteArray(32) { it.toByte() }
    private val encodedKey = Base64.getUrlEncoder().withoutPadding().encodeToString(key)

    @Test
    fun readsAGoodLinkWithItsPairIdTakenFromTheKey() {
        val link = "grokdesk://pair?host=192.168.1.20&port=48620&key=$encodedKey&name=Studio&relay=https%3A%2F%2Frelay.test%2Fr&pairID=ignored"
        // Surrounding spaces are trimmed, and pairing.uri keeps the link without them.
        val pairing = PairingInfo.parse(" $link ")
        assertEquals(link, pairing.uri)
        assertEquals("Studio", pairing.name)
        assertEquals("192.168.1.20", pairing.host)
        assertEquals(48620, pairing.port)
        assertEquals("https://relay.test/r", pairing.relayUrl)
        assertArrayEquals(key, pairing.key)
        // The pair ID is the first 16 bytes of the key's SHA-256, which encode to 22 characters;
        // the link's pairID parameter plays no part in it.
        val digest = MessageDigest.getInstance("SHA-256").digest(key).copyOfRange(0, 16)
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest), pairing.pairId)
    }

    @Test
    fun rejectsLinksItCannotUse() {
        val good = "modeload://pair?host=h&port=1&key=$encodedKey"
        assertNull(PairingInfo.parse(good).relayUrl)
        // Port 70000 is above 65535, and AAAA decodes to only 3 bytes instead of 32.
        // exceptionOrNull yields null when parse succeeds, which fails the match.
        listOf(
            "https://pair?host=h&port=1&key=$encodedKey" to "This is not a modeload pairing link.",
            "modeload://pair?port=1&key=$encodedKey" to "The pairing link has no host address.",
            "modeload://pair?host=h&port=70000&key=$encodedKey" to "The pairing link has no valid port.",
            "modeload://pair?host=h&port=1&key=AAAA" to "The pairing key must be 256 bits.",
        ).forEach { (link, message) ->
            assertEquals(message, runCatching { PairingInfo.parse(link) }.exceptionOrNull()?.message)
        }
    }
}
