package br.com.alvolio.entrega

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/**
 * Pareia a casca com a sessão do site. Só a busca do token roda no executor;
 * o resto vive no main thread. O token chega ao site pela página de entrada
 * do handoff e pelo localStorage, nunca em URL, e a falta de conexão vira um
 * aviso na tela, nunca a tela de login.
 */
class PairingController(
    val activity: MainActivity,
    val webView: WebView,
    val bridge: NativeAppBridge,
    private val contentHost: () -> ViewGroup,
    private val sessionListener: () -> Unit
) {

    /** Uma única fila serial para as requisições de rede. */
    val executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "pareamento") }
    val mainHandler = Handler(Looper.getMainLooper())

    var requestInFlight = false
    @Volatile
    var pairingToken: String? = null
    /** Verdadeiro depois que a página de entrada do handoff foi aberta. */
    var awaitingLoginCallback = false
    /** Garante que [sessionListener] dispare uma vez só. */
    var siteSessionRequested = false

    private var overlayOffline: LinearLayout? = null

    /** Timestamp do último toast de ação-de-plano. Guard contra clique
     *  rápido spamando toasts (UX). */
    private var lastPlanActionToastMs = 0L

    /** Handoff em andamento, casado pelo `state` da página de entrada. */
    val pendingRequest = AtomicReference<PendingEntry?>(null)

    /** Origem do site. */
    @JvmField val siteOrigin = OriginWhitelist.siteHostNoWww()

    var lastPath = "/hoje"

    var closed = false
    @Volatile
    var released = false

    /**
     * Every callback checks this before touching the WebView. It turns false once the controller
     * is vacated or released, or the activity is finishing.
     */
    fun isActive(): Boolean = !closed && !released && !activity.isFinishing

    fun startAuth(rota: String?) {
        // At most one fetch at a time. The flag is cleared in onAuthResult.
        if (requestInFlight || closed) return
        // Sem DeviceToken não há o que autenticar.
        if (DevicePairingStore(activity).readDeviceToken() == null) {
            bridge.irParaPareamento()
            return
        }
        // Rota saneada antes de virar parte do destino.
        val rotaSegura = OriginWhitelist.sanitizePath(rota ?: lastPath)
        lastPath = rotaSegura
        requestInFlight = true
        removerOverlayOffline()
        // Only this fetch leaves the main thread. Its result comes back through onAuthResult.
        executor.execute(SiteTokenFetchTask(this, rotaSegura, 0))
    }

    /** Abre [url] no navegador externo; falhas são ignoradas. */
    fun openExternalUrl(url: String) {
        // Failures such as no app handling the URL are dropped.
        runCatching {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /** Feedback para ações-de-plano: o plano se vê no computador. */
    fun showPlanToast() {
        val agora = SystemClock.elapsedRealtime()
        // At most one toast every 2 s. elapsedRealtime ignores wall-clock changes.
        if (agora - lastPlanActionToastMs < 2_000) return
        if (activity.isFinishing || activity.isDestroyed) return
        lastPlanActionToastMs = agora
        Toast.makeText(activity, "O plano se vê pelo computador, em portal.example", Toast.LENGTH_LONG).show()
    }

    /**
     * Chamado com o resultado da busca do token. Um token válido inicia o
     * handoff pela página de entrada do site; as falhas levam ao pareamento,
     * ao porteiro do site ou ao aviso de sem conexão.
     */
    fun onAuthResult(result: Result<String>, rota: String) {
        // Cleared before the active check, so a result dropped after teardown still doesn't block
        // later startAuth or retryAuth calls.
        requestInFlight = false
        if (!isActive()) return

        val novoToken = result.getOrNull()
        if (novoToken != null) {
            if (!isActive()) return
            // A new state on every attempt. Setting [pendingRequest] replaces any earlier handoff, so
            // only the latest state can match.
            val state = UUID.randomUUID().toString()
            pendingRequest.set(PendingEntry(state, novoToken, rota, bridge.escopoDaSessao()))
            pairingToken = novoToken
            awaitingLoginCallback = true
            // Only the random state travels in the URL, as `n`. The token waits in [pendingRequest]
            // until the entry page answers with a matching state.
            webView.loadUrl("$siteOrigin/__hbx-app/entrar?n=$state")
            return
        }

        result.exceptionOrNull()?.let { falha ->
            if (!isActive()) return
            val http = falha as? ApiException
            // Order matters. 409 and 401 are checked before the generic 400..499 branch, which
            // would otherwise catch them. Failures that are not ApiException, such as network
            // errors, fall through to the offline notice.
            when {
                // 409: traz a tela para o primeiro plano.
                http?.getStatus() == 409 -> bridge.activateScreenInForeground()
                // 401: limpa o pareamento e volta a parear.
                http?.getStatus() == 401 -> handleAuthFailure(clearPairing = true)
                // Outros 4xx: volta ao porteiro do site.
                http != null && http.getStatus() in 400..499 -> handleAuthFailure(clearPairing = false)
                // Demais falhas: aviso de sem conexão.
                else -> showOfflineOverlay()
            }
        }
    }

    /**
     * Grava o token no localStorage da página carregada, só se ela estiver na
     * origem do site, e avisa o site com o evento `hbx:auth-changed`.
     */
    fun storeTokenInSite(novoToken: String) {
        if (!isActive()) return
        pairingToken = novoToken
        val site = siteOrigin
        webView.evaluateJavascript(
            "try{" +
                "if(location.origin===${JsStringEscaper.escapeJs(site)}){" +
                "localStorage.setItem(${JsStringEscaper.escapeJs("token")},${JsStringEscaper.escapeJs(novoToken)});" +
                "window.dispatchEvent(new Event(\"hbx:auth-changed\"))" +
                "}" +
            "}catch(x){}",
            null
        )
    }

    /**
     * Mais de [LOOP_MAX_RECONEXAO] falhas em [LOOP_WINDOW_MS] mostram o aviso
     * de sem conexão em vez de repetir o ciclo.
     */
    private fun handleAuthFailure(clearPairing: Boolean) {
        val agora = SystemClock.elapsedRealtime()
        // The window is fixed, not sliding. It restarts only once more than 30 s have passed since
        // it began, and then the count restarts too.
        if (agora - reconexaoLoopInicio > LOOP_WINDOW_MS) {
            reconexaoLoopInicio = agora
            reconexaoCount = 0
        }
        // The count is incremented before the comparison. A third auth failure within one window
        // (3 > 2) shows the offline notice instead of re-pairing again.
        if (++reconexaoCount > LOOP_MAX_RECONEXAO) {
            showOfflineOverlay()
            return
        }

        if (clearPairing) {
            // Apaga o DeviceToken gravado e sua chave cifrada.
            runCatching {
                val appContext = activity.applicationContext
                val prefs = appContext.getSharedPreferences("hbx_mobile_pairing", Context.MODE_PRIVATE)
                val deviceTokenFile = File(appContext.filesDir, "hbx_mobile_pairing.device_token")
                DevicePairingStore.writeFileAtomically(deviceTokenFile, "")
                prefs.edit().remove("device_token_iv").remove("device_token_cipher").apply()
            }
            // Descarta a Home salva.
            OriginWhitelist.saveLoginHome(activity, null)
            bridge.irParaPareamento()
        } else {
            bridge.voltarAoPorteiroDoSite()
        }
    }

    /**
     * Aviso de sem conexão sobre o conteúdo, com o botão "Tentar de novo".
     * Um overlay por vez, removido quando uma nova tentativa começa.
     */
    fun showOfflineOverlay() {
        // Returns if an overlay is already shown, keeping at most one.
        if (overlayOffline != null || closed) return
        val density = activity.resources.displayMetrics.density

        val overlay = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#080D17"))
            val padding = (32 * density).toInt()
            setPadding(padding, 0, padding, 0)
            // Clickable, so touches stop here and don't reach the WebView underneath.
            isClickable = true
        }

        val titulo = TextView(activity).apply {
            text = "Sem conexão"
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#EEF3FB"))
            setTypeface(typeface, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        }
        overlay.addView(titulo)

        val tentarNovamente = Button(activity).apply {
            text = "Tentar de novo"
            isAllCaps = false
            stateListAnimator = null
            setTextColor(Color.parseColor("#12200A"))
            setTypeface(typeface, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            val fundo = GradientDrawable().apply {
                setColor(Color.parseColor("#9EDE2A"))
                cornerRadius = (14 * density).toInt().toFloat()
            }
            background = fundo
            setOnClickListener { retryAuth(currentPath()) }
        }
        overlay.addView(tentarNovamente, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (56 * density).toInt()
        ).apply { topMargin = (24 * density).toInt() })

        contentHost().addView(overlay, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        overlayOffline = overlay
        // Showing the offline notice also counts as the session start, so [sessionListener] still
        // fires once without a token.
        notifyReady()
    }

    /** Dispara [sessionListener] uma única vez. */
    fun notifyReady() {
        if (siteSessionRequested || closed) return
        siteSessionRequested = true
        sessionListener()
    }

    fun retryAuth(rota: String) {
        // Retries are ignored while a fetch is in flight or once the controller is inactive.
        if (requestInFlight || !isActive()) return
        val agora = SystemClock.elapsedRealtime()
        if (agora - erroLoopInicio > LOOP_WINDOW_MS) {
            erroLoopInicio = agora
            erroCount = 0
        }
        // A fourth retry within 30 s (4 > 3) shows the offline notice and sends no new request.
        if (++erroCount > LOOP_MAX_ERROS_LOCAIS) {
            showOfflineOverlay()
            return
        }
        val lastToken = pairingToken
        // Remembered as the fallback for a later startAuth called with a null route.
        lastPath = OriginWhitelist.sanitizePath(rota)
        requestInFlight = true
        removerOverlayOffline()
        executor.execute(SiteTokenFetchTask(this, lastToken, 1))
    }

    private fun removerOverlayOffline() {
        overlayOffline?.let { (it.parent as? ViewGroup)?.removeView(it) }
        overlayOffline = null
    }

    /** Rota atual do WebView quando ele está no site; senão a rota padrão. */
    fun currentPath(): String {
        val url = webView.url ?: return "/hoje"
        // Any URL not classified as NO_APP, meaning off the site, yields the default route.
        if (OriginWhitelist.classify(url, siteOrigin) != BlockReason.NO_APP) return "/hoje"
        val uri = Uri.parse(url)
        val path = uri.encodedPath ?: ""
        // Path and query stay encoded, and sanitizePath checks them joined, e.g. "/hoje?x=1".
        val query = uri.encodedQuery?.let { "?$it" } ?: ""
        return OriginWhitelist.sanitizePath(path + query)
    }

    companion object {
        private const val LOOP_WINDOW_MS = 30_000L
        private const val LOOP_MAX_RECONEXAO = 2
        private const val LOOP_MAX_ERROS_LOCAIS = 3

        // Contadores compartilhados entre instâncias, por janela de tempo.
        private var erroCount = 0
        private var erroLoopInicio = 0L
        @JvmField
        var errorRetryCount = 0
        @JvmField
        var errorRetryWindowStart = 0L
        private var reconexaoCount = 0
        private var reconexaoLoopInicio = 0L
    }
}
