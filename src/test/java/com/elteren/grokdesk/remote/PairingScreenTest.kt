/*
 * Launches MainActivity with no saved pairing and checks the pairing screen: it appears first, and
 * a link whose key is too short shows the parser's message while the link stays disconnected.
 */
package com.elteren.grokdesk.remote

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingScreenTest {
    /**
     * Order 0 makes this rule the outermost, so the factory reset runs before the compose rule
     * launches the activity.
     */
    @get:Rule(order = 0)
    val standIn = StandIn()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnThePairingScreen() {
        compose.onNodeWithText("Pair with your Mac").assertIsDisplayed()
        compose.onNodeWithText("Disconnected").assertIsDisplayed()
    }

    @Test
    fun badLinkShowsItsErrorAndStaysDisconnected() {
        compose.onNodeWithText("Pairing link or code").performTextInput("modeload://pair?host=10.0.0.2&port=4000&key=short")
        compose.onNodeWithText("Connect").performClick()
        compose.onNodeWithText("The pairing key must be 256 bits.").assertIsDisplayed()
        compose.onNodeWithText("Disconnected").assertIsDisplayed()
    }
}
