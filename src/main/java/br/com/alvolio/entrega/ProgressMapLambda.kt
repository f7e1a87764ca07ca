/*
 * Adapts a two-argument progress callback to the bridge by forwarding the sent and total byte
 * counts, with the flag always set to true.
 */
package br.com.alvolio.entrega

import kotlin.jvm.internal.Lambda

/**
 * Repassa o progresso recebido ao bridge, via emitirMapaProgresso.
 */
internal class ProgressMapLambda(
    private val bridge: NativeAppBridge
) : Lambda<Unit>(2), (Long, Long) -> Unit {
    override fun invoke(bytesEnviados: Long, totalBytes: Long) {
        bridge.emitirMapaProgresso(
            bytesEnviados,
            totalBytes,
            true
        )
    }
}
