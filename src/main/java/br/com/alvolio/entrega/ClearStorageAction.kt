/*
 * Deletes all WebView web storage data, then opens ClosingActivity from the bridge's activity.
 */
package br.com.alvolio.entrega

import android.webkit.WebStorage

class ClearStorageAction(private val bridge: NativeAppBridge) : () -> Unit {
    override fun invoke() {
        WebStorage.getInstance().deleteAllData()
        ClosingActivity.open(bridge.activity, true)
    }
}
