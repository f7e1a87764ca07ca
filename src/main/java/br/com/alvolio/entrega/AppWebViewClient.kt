/*
 * Sends every main-frame navigation and history change through OriginWhitelist.classify and reacts
 * to the BlockReason it returns: it redirects to the site, retries authentication, shows the plan
 * toast or opens the URL outside the app. shouldInterceptRequest serves offline map tiles and
 * answers the login hand-off page. That page is served once per pending nonce, because
 * host.pendingRequest is consumed atomically. Main-frame load failures show the offline overlay.
 * Renderer crashes recreate the activity, capped per minute through counters kept as statics on
 * PairingController.
 */
package br.com.alvolio.entrega

import android.net.Uri
import android.net.http.SslError
import android.os.SystemClock
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream

/**
 * Applies OriginWhitelist to main-frame navigations, history changes and the login hand-off request.
 */
class AppWebViewClient(val host: PairingController) : WebViewClient() {

        // Navegações internas da página (histórico) passam pela mesma política de URLs.
        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)
            // origin is read once for classification, but the posted lambdas re-read
            // host.siteOrigin when they run.
            val origin = host.siteOrigin
            when (OriginWhitelist.classify(url, origin)) {
                BlockReason.NO_APP -> if (OriginWhitelist.isOutsideSite(url, origin)) {
                    // Posting defers the reload until this callback has returned; a NO_APP URL
                    // inside the site is left alone, and only one outside it is mapped to a site
                    // URL by toSiteUrl.
                    view.post { view.loadUrl(OriginWhitelist.toSiteUrl(url, host.siteOrigin)) }
                }
                BlockReason.SESSAO -> view.post { host.retryAuth("/hoje") }
                BlockReason.RAIZ -> view.post { view.loadUrl(host.siteOrigin + "/hoje") }
                BlockReason.DINHEIRO -> view.post {
                    host.showPlanToast()
                    view.loadUrl(host.siteOrigin + "/hoje")
                }
                BlockReason.FORA,
                BlockReason.RECUSADO -> view.post {
                    // Comparing with view.url skips the redirect when the page has already moved
                    // elsewhere before the posted task runs.
                    if (view.url == url) view.loadUrl(host.siteOrigin + "/hoje")
                }
                else -> Unit
            }
        }

        override fun onPageCommitVisible(view: WebView, url: String) {
            super.onPageCommitVisible(view, url)
            // Only a committed NO_APP page calls host.notifyReady; every other classification does
            // nothing here.
            when (OriginWhitelist.classify(url, host.siteOrigin)) {
                BlockReason.NO_APP -> host.notifyReady()
                BlockReason.ENTREGA_DO_LOGIN,
                BlockReason.SESSAO,
                BlockReason.RAIZ,
                BlockReason.DINHEIRO,
                BlockReason.FORA,
                BlockReason.RECUSADO -> Unit
            }
        }

        /**
         * Entrega a sessão ao login web: grava escopo e token no localStorage e redireciona ao destino.
         * Sem entrada pendente válida para o nonce, responde 404.
         */
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            // Offline map tiles (/__hbx-app/mapa/z/x/y.pbf) are answered from the phone.
            OfflineMapManager.pageTile(host.activity, request?.url?.encodedPath)?.let { return it }
            // Tile requests are checked first; any other path than the hand-off returns null, so
            // WebView loads it normally.
            if (request == null || request.url.encodedPath != "/__hbx-app/entrar") return null
            if (OriginWhitelist.classify(request.url.toString(), host.siteOrigin) != BlockReason.ENTREGA_DO_LOGIN) return null
            val nonce = request.url.getQueryParameter("n")
            val pending = host.pendingRequest.get()
            // The entry is used only by a main-frame request whose n parameter matches its nonce,
            // and compareAndSet clears it, so a repeated or concurrent request with the same nonce
            // falls through to the 404.
            if (request.isForMainFrame && pending != null && pending.nonce == nonce &&
                host.pendingRequest.compareAndSet(pending, null)
            ) {
                // The script removes every hbx:-prefixed localStorage key when the stored scope
                // differs from pending.escopo, then stores the scope, the token and the hbx:bolso
                // flag; storage errors are swallowed so location.replace still runs, which leaves
                // the hand-off page out of history.
                val body =
                    "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><style>html,body{margin:0;background:#080D17}</style></head><body><script>try{var e=" + JsStringEscaper.escapeJs(pending.escopo) + ";if(localStorage.getItem(\"hbx:app:escopo\")!==e){Object.keys(localStorage).forEach(function(k){if(k.indexOf(\"hbx:\")===0)localStorage.removeItem(k)});localStorage.setItem(\"hbx:app:escopo\",e)}localStorage.setItem(" + JsStringEscaper.escapeJs("token") + "," + JsStringEscaper.escapeJs(pending.token) + ");localStorage.setItem(\"hbx:bolso\",\"1\")}catch(x){}location.replace(" + JsStringEscaper.escapeJs(OriginWhitelist.sanitizePath(pending.destino)) + ");</script></body></html>"
                // no-store keeps this response, which carries the token, out of the HTTP cache.
                return WebResourceResponse("text/html", "utf-8", 200, "OK", mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(body.toByteArray()))
            }
            // A hand-off request without a matching pending entry gets an empty 404 instead of
            // going to the network.
            return WebResourceResponse("text/plain", "utf-8", 404, "Not Found", mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(ByteArray(0)))
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            host.activity.onPageLoaded()
        }

        // Erro no frame principal mostra a tela offline.
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            // Subresource failures are ignored; only a main-frame error replaces the page with the
            // offline overlay.
            if (request.isForMainFrame) host.showOfflineOverlay()
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            super.onReceivedHttpError(view, request, errorResponse)
            // 4xx main-frame responses are left for the page to show; only status 500 and above
            // triggers the overlay.
            if (request.isForMainFrame && errorResponse.statusCode >= 500) host.showOfflineOverlay()
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // The load is always cancelled; the overlay appears only when the failing URL's host
            // is the site's host or cannot be parsed, so errors on other hosts fail silently.
            handler.cancel()
            val sslHost = runCatching { Uri.parse(error.url).host }.getOrNull()
            if (sslHost == null || sslHost == Uri.parse(host.siteOrigin).host) host.showOfflineOverlay()
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Once host is released, the crash is reported as handled and nothing is recreated.
            if (host.released) return true
            val now = SystemClock.elapsedRealtime()
            // The window is fixed, not sliding: crashes at 0 s, 10 s and 20 s give counts 1, 2 and
            // 3, so the third finishes the activity, while a crash at 70 s opens a new window with
            // count 1.
            if (now - PairingController.errorRetryWindowStart > 60_000L) {
                PairingController.errorRetryWindowStart = now
                PairingController.errorRetryCount = 0
            }
            PairingController.errorRetryCount += 1
            if (PairingController.errorRetryCount > 2) host.activity.finish()  // até 2 recriações por minuto, depois desiste
            else host.activity.recreate()
            // Returning true tells WebView the crash was handled, so the app process is not
            // killed.
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Subframe navigations are never intercepted here.
            if (!request.isForMainFrame) return false
            val target = request.url.toString()
            when (OriginWhitelist.classify(target, host.siteOrigin)) {
                // outra origem: troca para a URL inicial correspondente.
                BlockReason.NO_APP -> return if (OriginWhitelist.isOutsideSite(target, host.siteOrigin)) {
                    view.loadUrl(OriginWhitelist.toSiteUrl(target, host.siteOrigin))
                    true
                } else false

                // bloqueia e mostra o aviso do plano.
                BlockReason.DINHEIRO -> { host.showPlanToast(); return true }

                // bloqueado sem aviso.
                BlockReason.RECUSADO -> return true

                // entrega do login: tratada em shouldInterceptRequest.
                BlockReason.ENTREGA_DO_LOGIN -> Unit

                // sessão: refaz a autenticação voltando para /hoje.
                BlockReason.SESSAO -> { host.retryAuth("/hoje"); return true }

                // raiz: volta para /hoje.
                BlockReason.RAIZ -> { view.loadUrl(host.siteOrigin + "/hoje"); return true }

                // externo: abre fora do app.
                BlockReason.FORA -> { host.openExternalUrl(target); return true }

            }
            // Only ENTREGA_DO_LOGIN reaches this, so the load proceeds and shouldInterceptRequest
            // answers it.
            return false
        }
}
