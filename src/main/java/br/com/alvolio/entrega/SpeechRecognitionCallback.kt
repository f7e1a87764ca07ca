/*
 * Relays speech recognizer callbacks to the main activity and its web page. Readiness is reported
 * to the page by script only while the activity still marks listening and is not finishing. Errors
 * and results both clear that flag. An error becomes a Portuguese message shown through the
 * activity, and a permission error also updates the activity's microphone state. A result sends
 * the first non-blank transcript, cleaned, to the page as a speechRecognitionResult event.
 */
package br.com.alvolio.entrega

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

class SpeechRecognitionCallback(
    private val commandProcessor: MainActivity,
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle) {
        if (!commandProcessor.speechListening) return
        // The web view is created late; nothing is signalled before it exists.
        val webView = runCatching { commandProcessor.webView }.getOrNull() ?: return
        if (commandProcessor.isFinishing || commandProcessor.isDestroyed) return
        // The script checks that each step exists, so a page without HBXApp or that function
        // ignores the call.
        webView.evaluateJavascript(
            "window.HBXApp&&window.HBXApp.speechRecognitionListening&&window.HBXApp.speechRecognitionListening();",
            null,
        )
    }

    override fun onBeginningOfSpeech() = Unit

    override fun onRmsChanged(rmsdB: Float) = Unit

    override fun onBufferReceived(buffer: ByteArray) = Unit

    override fun onEndOfSpeech() = Unit

    override fun onError(error: Int) {
        commandProcessor.speechListening = false
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            commandProcessor.updateMicrophonePermission(false)
        }
        // No-match and speech timeout share one message, as do the two network errors. Any other
        // code gets the generic message.
        val message =
            when (error) {
                SpeechRecognizer.ERROR_NO_MATCH,
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                ->
                    "Não consegui entender. Tente falar de novo."
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                    "Permita o microfone para buscar por voz."
                SpeechRecognizer.ERROR_NETWORK,
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                ->
                    "A voz está sem conexão. Tente de novo."
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY ->
                    "O microfone ainda está ocupado. Tente de novo."
                else ->
                    "Não foi possível ouvir agora. Tente de novo."
            }
        commandProcessor.showSpeechMessage(message)
    }

    override fun onResults(params: Bundle?) {
        commandProcessor.speechListening = false
        // Example: ["", " abre\tpedido "] picks the second entry, drops the tab as a control
        // character, trims it to "abrepedido" and keeps at most 160 characters.
        val transcript =
            params?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull { it.isNotBlank() }
                ?.filterNot(Char::isISOControl)
                ?.trim()
                ?.take(160)
        // A transcript made only of control characters ends up blank and gets the same message as
        // no match.
        if (transcript.isNullOrBlank()) {
            commandProcessor.showSpeechMessage("Não consegui entender. Tente falar de novo.")
            return
        }
        commandProcessor.sendWebEvent("speechRecognitionResult", transcript)
    }

    override fun onPartialResults(params: Bundle) = Unit

    override fun onEvent(eventType: Int, params: Bundle) = Unit
}
