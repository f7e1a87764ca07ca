/*
 * Runnable that drives a WebView for a PairingController in one of two modes, fixed by which
 * constructor is used. Mode 0 goes back in history, or loads the site's /hoje page when there is
 * none, and then opens the path externally if OriginWhitelist classifies it as FORA. Mode 1 loads
 * the site URL built from the path.
 */
package br.com.alvolio.entrega;

import android.webkit.WebView;

import java.util.Set;

public final class WebLoadRunnable implements Runnable {
    public final int mode;
    public final WebView webView;
    public final PairingController site;
    public final String path;

    /**
     * Argument order selects the mode: (webView, site, path) gives mode 0, and (webView, path,
     * site) gives mode 1.
     */
    public WebLoadRunnable(WebView webView, PairingController site, String path) {
        this.mode = 0;
        this.webView = webView;
        this.site = site;
        this.path = path;
    }

    public WebLoadRunnable(WebView webView, String path, PairingController site) {
        this.mode = 1;
        this.webView = webView;
        this.path = path;
        this.site = site;
    }

    public final void run() {
        PairingController site = this.site;
        String path = this.path;
        WebView webView = this.webView;
        if (this.mode == 0) {
            // Back navigation is preferred, and the /hoje page under the site origin is loaded
            // only when the WebView has no history.
            boolean canGoBack = webView.canGoBack();
            String origin = site.siteOrigin;
            if (canGoBack) {
                webView.goBack();
            } else {
                webView.loadUrl(origin + "/hoje");
            }

            // This check runs after either navigation branch, so a FORA path is opened externally
            // while the WebView still moves back or home.
            if (OriginWhitelist.INSTANCE.classify(path, origin) == BlockReason.FORA) {
                site.openExternalUrl(path);
            }
        } else {
            Set paths = OriginWhitelist.INSTANCE.getPaidPaths();
            // Mode 1 loads whatever URL toSiteUrl builds from path and the site origin.
            webView.loadUrl(OriginWhitelist.INSTANCE.toSiteUrl(path, site.siteOrigin));
        }

    }
}
