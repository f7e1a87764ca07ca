/*
 * Predicate for tts speaking; a null engine or thrown exception yields false.
 */
package br.com.alvolio.entrega

internal class SpeakingCheck(private val bridge: NativeAppBridge) : () -> Boolean {
    override operator fun invoke(): Boolean = runCatching { bridge.tts?.isSpeaking == true }.getOrDefault(false)
}
