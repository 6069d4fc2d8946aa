/*
 * Releases a SpeechRecognizer when its Compose effect is disposed, cancelling any recognition in
 * progress before destroying it.
 */
package com.elteren.grokdesk.remote

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult

internal class RecognizerDisposable(
    private val recognizer: SpeechRecognizer,
) : DisposableEffectResult {
    override fun dispose() {
        recognizer.cancel()
        recognizer.destroy()
    }
}
