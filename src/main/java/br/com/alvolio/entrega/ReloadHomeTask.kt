/*
 * Runnable that sends a PairingController's WebView to the site's /hoje page. The (controller,
 * view) constructor first shows the plan toast and prefers going back in history.
 */
package br.com.alvolio.entrega

import android.webkit.WebView

class ReloadHomeTask private constructor(
    private val kind: Int,
    private val view: WebView,
    private val owner: PairingController,
) : Runnable {
    // Only loads the home page
    constructor(view: WebView, owner: PairingController) : this(1, view, owner)

    // Goes back if possible, otherwise loads the home page
    constructor(owner: PairingController, view: WebView) : this(0, view, owner)

    override fun run() {
        if (kind == 0) {
            // The toast shows on both kind 0 paths, before either going back or loading.
            owner.showPlanToast()
            if (view.canGoBack()) {
                view.goBack()
                return
            }
            view.loadUrl(owner.siteOrigin + "/hoje")
            return
        }
        view.loadUrl(owner.siteOrigin + "/hoje")
    }
}
