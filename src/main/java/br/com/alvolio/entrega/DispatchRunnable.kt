package br.com.alvolio.entrega

/**
 * kind 0–5 calls a NativeAppBridge UI method; any other kind treats target as a PairingController.
 */
internal class DispatchRunnable(
    private val target: Any,
    private val flag: Boolean,
    private val kind: Int,
) : Runnable {
    /**
     * This form always uses kind 1, setKeyboardOnUi.
     */
    constructor(bridge: NativeAppBridge, flag: Boolean) : this(bridge, flag, 1)

    override fun run() {
        when (kind) {
            // target must have the type kind expects, or the cast throws ClassCastException.
            0 -> (target as NativeAppBridge).setFullscreenOnUi(flag)
            1 -> (target as NativeAppBridge).setKeyboardOnUi(flag)
            2 -> (target as NativeAppBridge).setOnlineOnUi(flag)
            3 -> (target as NativeAppBridge).setDarkModeOnUi(flag)
            4 -> (target as NativeAppBridge).setScreenCheckOnUi(flag)
            5 -> (target as NativeAppBridge).setKeepScreenOnUi(flag)
            else -> {
                // Lê o token do site fora da thread principal e entrega o resultado nela.
                val controller = target as PairingController
                // A failing token read becomes null, and null is still posted.
                val token = runCatching { controller.bridge.tokenDoSite() }.getOrNull()
                controller.mainHandler.post(MultiModeTask(0, controller, token, flag))
            }
        }
    }
}
