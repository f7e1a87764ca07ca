package br.com.alvolio.entrega

/**
 * kind 0–5 calls a NativeAppBridge UI method; any other kind treats target as a PairingController.
 */
internal class DispatchRunnable(
    private val target: Any,
    private val includeLeiloes: Boolean,
    private val kind: Int,
) : Runnable {
    /**
     * This form always uses kind 1, applyFlagOnUi.
     */
    constructor(bridge: NativeAppBridge, includeLeiloes: Boolean) : this(bridge, includeLeiloes, 1)

    override fun run() {
        when (kind) {
            // target must have the type kind expects, or the cast throws ClassCastException.
            0 -> (target as NativeAppBridge).setFlagOnUi(includeLeiloes)
            1 -> (target as NativeAppBridge).applyFlagOnUi(includeLeiloes)
            2 -> (target as NativeAppBridge).updateFlagOnUi(includeLeiloes)
            3 -> (target as NativeAppBridge).toggleFlagOnUi(includeLeiloes)
            4 -> (target as NativeAppBridge).switchFlagOnUi(includeLeiloes)
            5 -> (target as NativeAppBridge).handleFlagOnUi(includeLeiloes)
            else -> {
                // Lê o token do site fora da thread principal e entrega o resultado nela.
                val fetcher = target as PairingController
                // A failing token read becomes null, and null is still posted.
                val token = runCatching { fetcher.bridge.tokenDoSite() }.getOrNull()
                fetcher.mainHandler.post(MultiModeTask(0, fetcher, token, includeLeiloes))
            }
        }
    }
}
