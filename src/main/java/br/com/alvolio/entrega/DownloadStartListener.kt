/*
 * Passes every WebView download URL to PairingController.openExternalUrl and ignores the other
 * download details.
 */
package br.com.alvolio.entrega

import android.webkit.DownloadListener

/** Repassa a URL do download ao [PairingController]. */
class DownloadStartListener(val owner: PairingController) : DownloadListener {
    override fun onDownloadStart(
        url: String, userAgent: String?, contentDisposition: String?,
        mimetype: String?, contentLength: Long
    ) {
        owner.openExternalUrl(url)
    }
}
