package br.com.alvolio.entrega

import android.webkit.JavascriptInterface

/** Interface "HBXShellBridge" da página: a casca guarda a rota em que o site está. */
class HBXShellBridge(@JvmField val activity: MainActivity) {
    /** Rota atual da página; uma nova entrada no site (startAuth sem rota) volta a ela. */
    @JavascriptInterface
    fun setRota(rota: String) {
        val controller = activity.pairingController ?: return
        val segura = OriginWhitelist.sanitizePath(rota)
        // The page calls off the main thread, where the controller reads it.
        controller.mainHandler.post { controller.lastPath = segura }
    }
}
