/*
 * Connects SpeechRecognizer callbacks to Compose state for dictation. Readiness sets the listening
 * flag. An error clears that flag and publishes a readable message. Partial and final results are
 * each joined onto baseText with appendVoiceDictation and passed to the current text-change
 * callback. Because baseText is never changed here, each new result is built from the same base
 * text instead of from the previous partial result.
 */
package com.elteren.grokdesk.remote

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * The callback is read through State on each result, so a recomposed lambda takes effect without
 * creating a new listener.
 */
internal class VoiceDictationListener(
    private val isListening: MutableState<Boolean>,
    private val ignoreNextError: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val latestOnTextChange: State<(String) -> Unit>,
    private val baseText: MutableState<String>,
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {
        isListening.value = true
    }

    override fun onBeginningOfSpeech() = Unit
    override fun onRmsChanged(rmsdB: Float) = Unit
    override fun onBufferReceived(buffer: ByteArray?) = Unit
    override fun onEndOfSpeech() = Unit

    override fun onError(error: Int) {
        isListening.value = false
        // One error can be suppressed by setting this flag beforehand. Resetting it means later
        // errors still produce a message.
        if (ignoreNextError.value) {
            ignoreNextError.value = false
            return
        }
        errorMessage.value =
            when (error) {
                SpeechRecognizer.ERROR_AUDIO -> "The microphone could not capture audio."
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                    "Microphone permission is required for voice dictation."
                SpeechRecognizer.ERROR_NETWORK,
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                -> "Speech recognition could not reach the network."
                SpeechRecognizer.ERROR_NO_MATCH ->
                    "No speech was recognized. Try speaking a little closer to the microphone."
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY ->
                    "Speech recognition is already busy. Please try again."
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech was detected."
                else -> "Voice dictation stopped unexpectedly."
            }
    }

    override fun onResults(results: Bundle?) {
        applyResult(results)
        // The listening flag is cleared only after the final text has been applied.
        isListening.value = false
    }

    override fun onPartialResults(partialResults: Bundle?) {
        applyResult(partialResults)
    }

    override fun onEvent(eventType: Int, params: Bundle?) = Unit

    private fun applyResult(results: Bundle?) {
        // Only the first candidate is used. A missing bundle or list yields an empty string.
        val recognized = results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            .orEmpty()
        // A blank result leaves the current text unchanged, so an empty final result keeps the
        // last partial text.
        if (recognized.isNotBlank()) {
            latestOnTextChange.value(
                appendVoiceDictation(
                    baseText.value,
                    recognized,
                ),
            )
        }
    }
}
