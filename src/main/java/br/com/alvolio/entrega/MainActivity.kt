package br.com.alvolio.entrega

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import app.coroutines.DelegatingFunction
import app.sync.tasks.CallbackDispatchRunnable
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import core.KeyValue
import org.json.JSONObject

/**
 * Tela principal: a WebView com o site (sessão pelo [PairingController]), as pontes da página e os
 * pedidos de permissão, voz, comprovante e atualização que ela faz.
 */
open class MainActivity : AppCompatActivity() {
    lateinit var webView: WebView
    lateinit var root: ViewGroup
    var backgroundView: View? = null
    var banner: View? = null
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val networkChangeTask: Runnable = MainActivityTask(this, 5)
    var lastConnected: Boolean? = null
    lateinit var nativeBridge: NativeAppBridge
    lateinit var shellBridge: HBXShellBridge
    var pairingController: PairingController? = null
    var screenCheckRequested = false
    var pageLoaded = false
    var loadProgress = 0
    var exitRequested = false
    var lastBackPressTime = 0L
    var pendingTask: Any? = null
    var fullscreen = false
    var keyboardTarget: View? = null
    var pendingWebPermissionRequest: PermissionRequest? = null
    var pendingGeolocation: KeyValue<String?, Any?>? = null
    var retryAfterGrant = false
    var permissionRequestInFlight = false
    var locationRequestedAt = 0L
    // One dialog field: the location dialog is dismissed through the tracking dialog's listener (kind 1).
    var locationDialog: AlertDialog? by this::trackingDialog
    var trackingDialog: AlertDialog? = null
    var disclosureDeclined = false
    var pendingRoute: NativeRouteRequest? = null
    var appUpdateManager: AppUpdateManager? = null
    var speechListening = false
    var speechRecognizer: SpeechRecognizer? = null
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    var photoUri: Uri? = null
    private var networkCallback: NetworkChangeCallback? = null
    private val pulses = listOf(PulseTask(this, 0), PulseTask(this, 1))

    // Launchers, each answered by the MainActivityCallbacks of the same mode.
    val microphonePermissionLauncher = launcher(RequestPermission(), 0)
    val speechPermissionLauncher = launcher(RequestPermission(), 1)
    val backgroundPermissionLauncher = launcher(RequestPermission(), 2)
    val appDetailsLauncher = launcher(StartActivityForResult(), 3)
    val updateLauncher = launcher(StartActivityForResult(), 5)
    val trackingPermissionLauncher = launcher(RequestMultiplePermissions(), 6)
    val locationPermissionLauncher = launcher(RequestMultiplePermissions(), 7)
    val settingsLauncher = launcher(StartActivityForResult(), 8)

    private fun <I> launcher(contract: ActivityResultContract<I, *>, mode: Int) =
        registerForActivityResult(contract, MainActivityCallbacks(this, mode))

    // Function references handed to the session, the bridge, the page's progress and route tracking
    // (DelegatingFunction modes 1-4, 6, 7).
    lateinit var onSessionResume: DelegatingFunction
    val onText = DelegatingFunction(1, this, MainActivity::class.java, "onTextReceived", "onTextReceived(Ljava/lang/String;)V", 0, 2)
    val onStatus = DelegatingFunction(1, this, MainActivity::class.java, "onStatusChanged", "onStatusChanged(Z)V", 0, 3)
    val onMode = DelegatingFunction(1, this, MainActivity::class.java, "onModeChanged", "onModeChanged(Z)V", 0, 4)
    val onProgress = DelegatingFunction(1, this, MainActivity::class.java, "setLoadProgress", "setLoadProgress(I)V", 0, 6)
    val onLocation = DelegatingFunction(1, this, MainActivity::class.java, "onLocationFix", "onLocationFix(Landroid/location/Location;)V", 0, 7)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#0B1020")) }
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            setBackgroundColor(Color.parseColor("#0B1020"))
            alpha = 0f
        }
        root.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(root)
        ViewCompat.setOnApplyWindowInsetsListener(root, MainActivityCallbacks(this, 9))
        nativeBridge = NativeAppBridge(this)
        shellBridge = HBXShellBridge(this)
        webView.addJavascriptInterface(nativeBridge, "NativeAppBridge")
        webView.addJavascriptInterface(shellBridge, "HBXShellBridge")
        val controller = PairingController(this, webView, nativeBridge, MainRootLayoutAction(this),
            { handler.post(MainActivityTask(this, 1)) })
        pairingController = controller
        onSessionResume = DelegatingFunction(1, controller, PairingController::class.java, "onResume", "onResume(Z)V", 0, 1)
        webView.webViewClient = AppWebViewClient(controller)
        webView.webChromeClient = MainWebChromeClient(this)
        webView.setDownloadListener(DownloadStartListener(controller))
        speechRecognizer = runCatching { SpeechRecognizer.createSpeechRecognizer(this) }.getOrNull()
            ?.apply { setRecognitionListener(SpeechRecognitionCallback(this@MainActivity)) }
        ActiveRouteState.rotaHub = ActiveRouteState.RotaHub { onLocation.invoke(it) }
        ActiveRouteState.arrivalListener = ActiveRouteState.ArrivalListener { ParadaSelectedHandler(this)(it) }
        handler.post(CallbackDispatchRunnable(this, 14, nativeBridge))
        controller.startAuth(intent?.data?.takeIf { it.scheme == "http" || it.scheme == "https" }?.let { it.encodedPath + (it.encodedQuery?.let { q -> "?$q" } ?: "") })
        pulses.forEach { handler.post(it) }
        networkCallback = NetworkChangeCallback(this).also { cb ->
            runCatching { getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(cb) }
        }
        checkForUpdate(false, false)
        // The casas refresh recreates the screen for a "responsavel" house; once saved, it is not asked again.
        if (!ResponsavelCheck(this).invoke()) Thread(CallbackDispatchRunnable(this, 11, applicationContext), "casas").start()
        MobileActionsHelper.startSync(this)
        MobileActionsHelper.watchActions(this)
    }

    override fun onRestart() {
        super.onRestart()
        // Back in front: the session resumes (auth again, or the site token refreshed in the page).
        onSessionResume.invoke(false)
    }

    override fun onDestroy() {
        pulses.forEach { handler.removeCallbacks(it) }
        handler.removeCallbacks(networkChangeTask)
        networkCallback?.let { cb -> runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) } }
        pairingController?.let { it.released = true; it.closed = true; it.executor.shutdownNow() }
        ActiveRouteState.arrivalListener = null
        ActiveRouteState.rotaHub = null
        speechRecognizer?.destroy()
        AppNotifier.register(null)
        super.onDestroy()
    }

    @Deprecated("Back goes to the page first")
    override fun onBackPressed() {
        // The page answers "true" when it handled back itself; WebValueCallback decides the rest.
        webView.evaluateJavascript(
            "(function(){try{return !!(window.HBXApp&&window.HBXApp.voltar&&window.HBXApp.voltar())}catch(x){return false}})()",
            WebValueCallback(2, this),
        )
    }

    fun getNetworkState(): NetworkState = EntregaHelper.getNetworkState(this)

    /** Page finished loading: pulses and location fixes may reach it; the pending destination and lead are handed over. */
    fun onPageLoaded() {
        pageLoaded = true
        val url = webView.url ?: return
        if (OriginWhitelist.classify(url, OriginWhitelist.siteHostNoWww()) != BlockReason.NO_APP) return
        val destino = EntregaHelper.pendingDestination ?: readPending("hbx_destino_pendente")
        val lead = EntregaHelper.pendingLeadId ?: readPending("hbx_vendas_destino")
        if (destino != null) sendWebEvent("hbx:destino", destino)
        if (lead != null) sendWebEvent("hbx:vendas-lead", lead)
        EntregaHelper.pendingDestination = null
        EntregaHelper.pendingLeadId = null
        for (prefs in listOf("hbx_destino_pendente", "hbx_vendas_destino")) {
            getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().apply()
        }
    }

    private fun readPending(prefs: String): String? =
        getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("json", null)

    /** Dispatches a DOM event with a string detail to the page. */
    fun sendWebEvent(name: String, value: String) {
        webView.evaluateJavascript(
            "document.dispatchEvent(new CustomEvent(${JsStringEscaper.escapeJs(name)},{detail:${JsStringEscaper.escapeJs(value)}}));",
            null,
        )
    }

    fun onDeferredStart() = checkForUpdate(false, false)
    fun onDeferredCheck() = checkForUpdate(true, true)
    fun reloadPage() = webView.reload()

    /** A status change makes the connectivity check run again, so the page hears of it. */
    fun onStatusChanged(changed: Boolean) {
        if (changed) handler.post(networkChangeTask)
    }

    /** Fullscreen mode drops the system-bar padding (MainActivityCallbacks insets). */
    fun onModeChanged(fullscreen: Boolean, animate: Boolean) {
        this.fullscreen = fullscreen
        root.requestApplyInsets()
    }

    fun openStop(paradaId: String) = sendWebEvent("hbx:parada", paradaId)

    // -- permissions --
    private fun granted(permission: String) = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    fun hasLocationPermission() = granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION)

    fun hasBackgroundPermission() = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    fun hasNotificationPermission() = NotificationPermissionActivity.isGranted(this)

    fun requestBackgroundPermission() {
        if (hasBackgroundPermission()) return onPermissionsGranted()
        permissionRequestInFlight = true
        backgroundPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    fun recheckPermissions(location: Boolean, background: Boolean) {
        if (location && !hasLocationPermission()) {
            permissionRequestInFlight = true
            locationRequestedAt = SystemClock.elapsedRealtime()
            trackingPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        } else if (background) requestBackgroundPermission() else onPermissionsGranted()
    }

    fun onPermissionsGranted() = startLocationTracking()

    fun onPermissionDenied() {
        pendingRoute = null
        Toast.makeText(this, "Sem permissão de localização, a rota não é acompanhada.", Toast.LENGTH_LONG).show()
    }

    fun onLocationPermissionResult(granted: Boolean) = if (granted) startLocationTracking() else onPermissionDenied()

    fun onDialogDeclined() {
        disclosureDeclined = true
        pendingRoute = null
    }

    /** Starts tracking the route the page asked for, once consent and permission are in place. */
    fun startLocationTracking() {
        val route = pendingRoute ?: return
        pendingRoute = null
        // The route notification needs POST_NOTIFICATIONS (API 33+); tracking starts either way.
        if (!hasNotificationPermission()) startActivity(Intent(this, NotificationPermissionActivity::class.java))
        ActiveRouteState.start(this, route)
    }

    // -- voice search --
    /** Starts listening; without the microphone permission asks first and retries once it is granted. */
    fun startSpeechRecognition() {
        if (!granted(Manifest.permission.RECORD_AUDIO)) {
            retryAfterGrant = true
            speechPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        val recognizer = speechRecognizer ?: return showSpeechMessage("Busca por voz indisponível neste aparelho.")
        speechListening = true
        recognizer.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR"),
        )
    }

    fun stopSpeechRecognition() {
        speechListening = false
        speechRecognizer?.stopListening()
    }

    fun onPermissionResult(granted: Boolean) = updateMicrophonePermission(granted)
    fun retryPendingAction() = startSpeechRecognition()

    fun updateMicrophonePermission(granted: Boolean) = sendWebEvent("microphonePermission", granted.toString())

    fun showSpeechMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // -- in-app update --
    fun checkForUpdate(forced: Boolean, start: Boolean) {
        val manager = appUpdateManager ?: AppUpdateManagerFactory.create(this).also {
            appUpdateManager = it
            it.registerListener(InstallStateListener(this))
        }
        manager.getAppUpdateInfo(UpdateCheckHandler(this, forced, start)) { ProxyRetentionCallback(forced, this).onFailure(it) }
    }

    fun startUpdate(info: AppUpdateInfo, type: Int) {
        if (appUpdateManager?.startUpdateFlowForResult(info, type, this, updateLauncher.requestCode) != true) reportUpdateStatus("error")
    }

    fun onUpdateDownloaded() {
        if (isFinishing || isDestroyed) return
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Atualização pronta").setMessage("Reinicie o app para usar a nova versão.")
        builder.setPositiveButton("Reiniciar", MainActivityClickListener(this, 0))
        builder.setNegativeButton("Depois", null)
        builder.create().show()
    }

    /** Reports the update state to the page as `hbx:atualizacao`. */
    fun reportUpdateStatus(status: String, versionCode: Int? = null, forced: Boolean = false) {
        if (!::webView.isInitialized || isFinishing || isDestroyed) return
        val detail = JSONObject().put("status", status).put("forcado", forced)
        if (versionCode != null) detail.put("versao", versionCode)
        webView.evaluateJavascript("document.dispatchEvent(new CustomEvent('hbx:atualizacao',{detail:$detail}));", null)
    }

    // -- file chooser result --
    @Deprecated("The chooser is started with startActivityForResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != 4001) return super.onActivityResult(requestCode, resultCode, data)
        val callback = fileChooserCallback ?: return
        fileChooserCallback = null
        val picked = if (resultCode != Activity.RESULT_OK) null
        else data?.data?.let { arrayOf(it) } ?: photoUri?.let { arrayOf(it) }
        photoUri = null
        callback.onReceiveValue(picked)
    }

    companion object {
        @JvmStatic
        fun onTextReceived(activity: MainActivity, text: String) = Toast.makeText(activity, text, Toast.LENGTH_LONG).show()

        @JvmStatic
        fun applyTheme(activity: MainActivity, theme: String) {
            val color = if (theme == "dark") "#080D17" else "#0B1020"
            activity.window.statusBarColor = Color.parseColor(color)
            activity.window.navigationBarColor = Color.parseColor(color)
        }
    }
}
