/*
 * Self-rescheduling Runnable on MainActivity's handler with two loops. Kind 0 calls the page's
 * background pulse function every 5 seconds once the page is loaded. Any other kind runs every 8
 * seconds. It hands the pending screen-check request to the native bridge. While a
 * PairingController awaits its login callback, it also syncs the site token and checks the site
 * session.
 */
package br.com.alvolio.entrega

class PulseTask(private val owner: MainActivity, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 0) {
            // webView is lateinit and may not be set yet
            val webView = try {
                owner.webView
            } catch (e: UninitializedPropertyAccessException) {
                null
            }
            // The pulse is skipped while the activity is finishing, destroyed or not yet loaded.
            // The script tests each name first, so a page lacking the function does nothing.
            if (webView != null && !owner.isFinishing && !owner.isDestroyed && owner.pageLoaded) {
                webView.evaluateJavascript(
                    "window.HBXApp&&window.HBXApp.pulsoDeFundo&&window.HBXApp.pulsoDeFundo();",
                    null
                )
            }
            // The task reschedules whatever the checks decided, so the loop keeps running until
            // its callback is removed from the handler.
            owner.handler.postDelayed(this, 5000L)
            return
        }
        // nativeBridge is lateinit and may not be set yet
        val nativeBridge = try {
            owner.nativeBridge
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
        if (nativeBridge != null && !owner.isFinishing && !owner.isDestroyed) {
            val checkNeeded = owner.screenCheckRequested
            // The flag is read and reset before checkScreen, so one request is passed at most
            // once.
            owner.screenCheckRequested = false
            nativeBridge.checkScreen(checkNeeded)
            val controller = owner.pairingController
            if (controller != null && controller.awaitingLoginCallback && !controller.requestInFlight && controller.isActive()) {
                val currentToken = controller.bridge.tokenAtualDoSite()
                // Only a token that differs from pairingToken is stored, so an unchanged token is
                // not rewritten on every tick.
                if (currentToken != null && currentToken != controller.pairingToken) {
                    controller.storeTokenInSite(currentToken)
                }
                if (controller.siteSessionRequested) {
                    // The script yields true when the origin differs from siteOrigin, when a token
                    // exists in localStorage, or when reading throws. escapeJs quotes both
                    // literals, and the result goes to WebValueCallback kind 1.
                    controller.webView.evaluateJavascript(
                        "(function(){try{return location.origin!==" + JsStringEscaper.escapeJs(controller.siteOrigin) +
                            "||!!localStorage.getItem(" + JsStringEscaper.escapeJs("token") +
                            ")}catch(x){return true}})()",
                        WebValueCallback(1, controller)
                    )
                }
            }
        }
        // The eight-second reschedule also runs when the bridge is unset or the activity is
        // finishing.
        owner.handler.postDelayed(this, 8000L)
    }
}
