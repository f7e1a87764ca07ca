/*
 * Drives MainActivity's WebView integration under Robolectric against a StubServer by calling its
 * WebViewClient and WebChromeClient callbacks directly with hand-built requests. It covers the
 * one-shot login hand-off page that seeds the site token, the URL override policy, offline and
 * failure-loop handling, renderer crashes, back handling, connectivity and location events,
 * permission prompts, the proof file chooser, voice results and the update and recreate path.
 * PairingController keeps its failure windows in static fields, so setUp resets them by reflection
 * before each test, and every test points the site property at a fresh server before opening the
 * activity.
 */
package br.com.alvolio.entrega

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.StubServer
import server.TestKeyStore

/** Main screen: WebView session hand-off, URL policy, failures and the page's native requests. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    lateinit var server: StubServer
    lateinit var a: MainActivity
    val ctx: Context get() = RuntimeEnvironment.getApplication()
    val web get() = shadowOf(a.webView)
    val site get() = server.origin()
    /**
     * These casts assume the activity installs AppWebViewClient and MainWebChromeClient; a
     * different client would fail every test here.
     */
    val client get() = a.webView.webViewClient as AppWebViewClient
    val chrome get() = a.webView.webChromeClient as MainWebChromeClient
    /**
     * Re-queries the server on each read, so storing .size takes a snapshot to compare with later.
     */
    val tokenRequests get() = server.requests("POST", "/mobile/devices/site-token")
    var deviceToken = "dt_main"

    @Before fun setUp() {
        server = StubServer.start()
        System.setProperty("entrega.site", server.origin())
        TestKeyStore.install()
        // The device token is registered directly in the server's map instead of through pairing.
        server.deviceTokens[deviceToken] = "inst"
        DevicePairingStore(ctx).writeDeviceToken(deviceToken)
        // The controller's failure windows are shared by all instances: each test starts fresh.
        for (f in listOf("erroCount", "erroLoopInicio", "reconexaoCount", "reconexaoLoopInicio", "errorRetryCount", "errorRetryWindowStart"))
            // Int counters are reset to 0 and Long window starts to -60_000, that is 60 s before
            // an uptime of zero.
            PairingController::class.java.getDeclaredField(f).let { it.isAccessible = true; it.set(null, if (it.type == Int::class.java) 0 as Any else -60_000L) }
    }

    @After fun tearDown() = server.stop()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    fun until(what: () -> Boolean) {
        // Up to 1000 tries with 10 ms sleeps gives roughly ten seconds, longer than BridgeTest
        // allows.
        repeat(1000) { idle(); if (what()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }
    fun open(): MainActivity { a = Robolectric.buildActivity(MainActivity::class.java).setup().get(); return a }
    fun openSignedIn() { open(); until { web.lastLoadedUrl?.contains("/__hbx-app/entrar") == true } }
    /**
     * A minimal GET request with no gesture and no redirect, for the main frame unless main is
     * false.
     */
    fun req(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    /**
     * orEmpty lets contains and equality checks run before any script has been evaluated.
     */
    fun script() = web.lastEvaluatedJavascript.orEmpty()
    /**
     * Collects every matching view depth-first, the view itself before its children.
     */
    fun <T : View> find(v: View, c: Class<T>): List<T> = if (c.isInstance(v)) listOf(c.cast(v)!!)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it), c) } }.orEmpty()
    /**
     * The offline notice counts as shown when any TextView reads "Sem conexão".
     */
    fun overlayShown() = find(a.root, TextView::class.java).any { it.text == "Sem conexão" }

    @Test fun loginHandOffStoresTheSiteTokenOnceForItsState() {
        openSignedIn()
        chrome.onProgressChanged(a.webView, 40) // before the page loads, progress reaches the screen
        assertEquals(40, a.loadProgress)
        assertEquals(deviceToken, tokenRequests.single().bearer())
        val url = web.lastLoadedUrl
        assertTrue(url.startsWith("$site/__hbx-app/entrar?n="))
        // The hand-off URL carries a value n; intercepting it serves HTML that stores the site
        // token in localStorage and then replaces the location with /hoje.
        val page = client.shouldInterceptRequest(a.webView, req(url))!!
        assertEquals(200, page.statusCode)
        val html = page.data.readBytes().decodeToString()
        val siteToken = server.site.sessions.keys.single()
        assertTrue(html.contains("localStorage.setItem(\"token\",\"$siteToken\")"))
        assertTrue(html.contains("location.replace(\"/hoje\")"))
        // The same URL served twice gives 404, so each hand-off page works once.
        assertEquals(404, client.shouldInterceptRequest(a.webView, req(url))!!.statusCode)
        a.pairingController!!.retryAuth("/hoje")
        until { web.lastLoadedUrl != url }
        // After a new auth, an unknown n gets 404, the new URL still gets 200 and ordinary site
        // pages return null, so the WebView loads them itself.
        assertEquals(404, client.shouldInterceptRequest(a.webView, req("$site/__hbx-app/entrar?n=outro"))!!.statusCode)
        assertEquals(200, client.shouldInterceptRequest(a.webView, req(web.lastLoadedUrl))!!.statusCode)
        assertNull(client.shouldInterceptRequest(a.webView, req("$site/hoje")))
    }

    @Test fun urlPolicyRedirectsBlocksReauthsAndOpensOutside() {
        openSignedIn()
        // The plan toast shows at most once in 2 s of uptime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val tokens = tokenRequests.size
        // true means the app handled the URL and the WebView must not load it.
        fun nav(url: String) = client.shouldOverrideUrlLoading(a.webView, req(url))
        // A link on this host is rewritten to the site origin keeping path and query, while a
        // plain site path is left to the WebView.
        assertTrue(nav("https://www.delivery.example/rotas?d=1"))
        assertEquals("$site/rotas?d=1", web.lastLoadedUrl)
        assertFalse(nav("$site/rotas"))
        assertTrue(nav("$site/planos/pro"))
        assertEquals("O plano se vê pelo computador, em portal.example", ShadowToast.getTextOfLatestToast())
        // The payment page and javascript: URLs are swallowed, and the site root is sent on to
        // /hoje.
        assertTrue(nav("https://pay.asaas.com/c/1"))
        assertTrue(nav("javascript:alert(1)"))
        assertTrue(nav("$site/"))
        assertEquals("$site/hoje", web.lastLoadedUrl)
        // tel: links start an outside activity, and other hosts open in an ACTION_VIEW intent.
        assertTrue(nav("tel:+5511999"))
        assertEquals("tel:+5511999", shadowOf(a).nextStartedActivity.dataString)
        assertTrue(nav("https://outro.example/x"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        // null proves the outside link started exactly one activity.
        assertNull(shadowOf(a).nextStartedActivity)
        // The login page triggers a fresh token request instead of loading.
        assertTrue(nav("$site/login"))
        until { tokenRequests.size > tokens && !a.pairingController!!.requestInFlight }
        // A history update to the site root also ends at /hoje.
        client.doUpdateVisitedHistory(a.webView, "$site/", false); idle()
        assertEquals("$site/hoje", web.lastLoadedUrl)
        // Subframe requests to other hosts are never overridden.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, req("https://outro.example/x", main = false)))
    }

    @Test fun unknownDeviceClearsTheTokenAndGoesToPairing() {
        // With no device token known to the server, startup clears the stored token and opens
        // pairing.
        server.deviceTokens.clear()
        open()
        until { shadowOf(a).nextStartedActivity?.component?.className == PairingActivity::class.java.name }
        assertNull(DevicePairingStore(ctx).readDeviceToken())
    }

    @Test fun otherClientErrorGoesBackToTheSiteGate() {
        // A blocked token is a client error other than unknown device, which sends the WebView to
        // the site root.
        server.site.blocked += deviceToken
        open()
        until { web.lastLoadedUrl == "$site/" }
    }

    @Test fun networkFailureShowsOfflineNoticeAndRetryRecovers() {
        // Port 1 on the loopback address refuses the connection, so the first token request fails
        // as a network error.
        System.setProperty("entrega.site", "http://127.0.0.1:1")
        open()
        until { overlayShown() }
        // The property is restored before the retry click so the retry reaches the real server.
        System.setProperty("entrega.site", server.origin())
        find(a.root, Button::class.java).single { it.text == "Tentar de novo" }.performClick()
        until { web.lastLoadedUrl?.contains("/__hbx-app/entrar") == true }
        assertFalse(overlayShown())
    }

    @Test fun failureLoopLimitsShowTheNoticeInstead() {
        // The first two blocked auths in the window fall back to the site root; the third shows
        // the offline notice instead, after three token requests in all.
        server.site.blocked += deviceToken
        open()
        val c = a.pairingController!!
        until { web.lastLoadedUrl == "$site/" }
        a.webView.loadUrl("$site/hoje")
        c.startAuth(null); until { web.lastLoadedUrl == "$site/" }
        assertFalse(overlayShown())
        c.startAuth(null); until { !c.requestInFlight && overlayShown() }
        assertEquals(3, tokenRequests.size)
        server.site.blocked.clear()
        // Once unblocked, three retries still go out, but the fourth sends no request and the
        // notice stays, so retries are capped within the window too.
        repeat(3) { c.retryAuth("/hoje"); until { !c.requestInFlight } }
        val sent = tokenRequests.size
        c.retryAuth("/hoje"); idle()
        assertEquals(sent, tokenRequests.size)
        assertTrue(overlayShown())
    }

    @Test fun rendererCrashRecreatesTwiceAMinuteThenFinishes() {
        openSignedIn()
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        val client = client
        // The first two crashes are absorbed without finishing; the third within the same stretch
        // finishes the activity, and every call reports the crash as handled.
        repeat(2) { assertTrue(client.onRenderProcessGone(a.webView, gone)); assertFalse(a.isFinishing) }
        assertTrue(client.onRenderProcessGone(a.webView, gone))
        assertTrue(a.isFinishing)
    }

    @Test fun backAsksThePageThenHistoryThenDoublePressExits() {
        openSignedIn()
        // Back first asks the page through HBXApp.voltar; WebValueCallback with code 2 then
        // receives the page's answer.
        a.onBackPressed()
        assertTrue(script().contains("HBXApp.voltar"))
        // "true" means the page handled back, "false" falls to WebView history when there is any,
        // otherwise a toast warns, and "null" after that warning finishes.
        WebValueCallback(2, a).onReceiveValue("true")
        assertFalse(a.isFinishing)
        web.setCanGoBack(true)
        WebValueCallback(2, a).onReceiveValue("false")
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        WebValueCallback(2, a).onReceiveValue("false")
        assertEquals("Toque em voltar de novo para fechar o app", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        WebValueCallback(2, a).onReceiveValue("null")
        assertTrue(a.isFinishing)
    }

    @Test fun connectivityChangeAndLocationFixesReachThePage() {
        open(); idle()
        val cm = shadowOf(ctx.getSystemService(android.net.ConnectivityManager::class.java))
        val net = ctx.getSystemService(android.net.ConnectivityManager::class.java)!!.activeNetwork!!
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The active network is marked validated, then onAvailable and onLost arrive back to back.
        cm.setNetworkCapabilities(net, caps)
        val cb = NetworkChangeCallback(a)
        cb.onAvailable(net); cb.onLost(net)
        // After 1600 ms one event reports online without wifi; a later onAvailable with the state
        // unchanged leaves the last script as "x", so nothing new is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertTrue(script().contains("'hbx:conexao',{detail:{online:true,wifi:false}}"))
        a.webView.evaluateJavascript("x", null)
        cb.onAvailable(net); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertEquals("x", script())
        val fix = Location("gps").apply { latitude = -23.5; longitude = -46.6; accuracy = 8f }
        ActiveRouteState.rotaHub!!.updateLocation(fix)
        // A fix arriving before onPageLoaded is not sent; afterwards it reaches HBXApp.fixNativo
        // with the accuracy as precisao.
        assertEquals("x", script())
        a.onPageLoaded()
        ActiveRouteState.rotaHub!!.updateLocation(fix)
        assertTrue(script().contains("HBXApp.fixNativo({\"lat\":-23.5,\"lng\":-46.6,\"precisao\":8"))
    }

    /**
     * A PermissionRequest from origin o asking only for audio capture, which records whether it
     * was granted or denied.
     */
    class Mic(val o: String) : PermissionRequest() {
        var answer: String? = null
        override fun getOrigin() = Uri.parse(o)
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
        override fun grant(r: Array<String>) { answer = "grant" }
        override fun deny() { answer = "deny" }
    }

    @Test fun pageMicrophoneAndLocationAreGrantedAskedOrDenied() {
        open()
        val asked = Mic("$site/")
        chrome.onPermissionRequest(asked); idle()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        val code = shadowOf(a).lastRequestedPermission.requestCode
        // -1 is PERMISSION_DENIED, so the request held while asking is then denied.
        a.onRequestPermissionsResult(code, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(-1))
        assertEquals("deny", asked.answer)
        val other = Mic("https://outro.example")
        // A request from another origin is denied at once, without asking for the Android
        // permission.
        chrome.onPermissionRequest(other)
        assertEquals("deny", other.answer)
        shadowOf(a.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val held = Mic("$site/")
        chrome.onPermissionRequest(held); idle()
        assertEquals("grant", held.answer)
        // A host that merely starts with the app-assets name is denied even though RECORD_AUDIO is
        // held.
        val lookalike = Mic("https://appassets.androidplatform.net.outro.example")
        chrome.onPermissionRequest(lookalike); idle()
        assertEquals("deny", lookalike.answer)
        shadowOf(a.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val located = mutableMapOf<String?, Boolean>()
        // With location permission held, geolocation is allowed only for the exact app-assets
        // origin, giving true then false in insertion order.
        for (o in listOf("https://appassets.androidplatform.net/", "https://appassets.androidplatform.net.outro.example/"))
            chrome.onGeolocationPermissionsShowPrompt(o) { origin, allow, _ -> located[origin] = allow }
        assertEquals(listOf(true, false), located.values.toList())
    }

    @Test fun proofChooserReturnsFileOrPhotoOrNull() {
        open()
        // got starts as an empty array, so a null later proves the callback ran with null.
        var got: Array<Uri>? = arrayOf()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        fun choose(): Intent {
            assertTrue(chrome.onShowFileChooser(a.webView, { got = it }, params))
            return shadowOf(a).nextStartedActivityForResult.intent
        }
        val file = Uri.parse("content://docs/1")
        // A picked file comes back as the single result.
        shadowOf(a).receiveResult(choose(), Activity.RESULT_OK, Intent().setData(file))
        assertEquals(file, got!!.single())
        val capture = android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "cam"; name = "cam.A" } }
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), capture)
        // With a camera app available and no returned data, the result is a photo URI from this
        // app's FileProvider.
        shadowOf(a).receiveResult(choose(), Activity.RESULT_OK, null)
        assertTrue(got!!.single().toString().startsWith("content://br.com.alvolio.entrega.fileprovider/"))
        // A cancelled chooser hands the page null.
        shadowOf(a).receiveResult(choose(), Activity.RESULT_CANCELED, null)
        assertNull(got)
    }

    @Test fun voiceSearchResultReachesThePageAndErrorsShowTheirMessage() {
        open()
        val cb = SpeechRecognitionCallback(a)
        // Blank results are skipped, and the first usable one is trimmed with its control
        // character dropped, giving "rua das flores".
        cb.onResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(" ", " rua\u0007 das flores ")) })
        assertTrue(script().contains("CustomEvent(\"speechRecognitionResult\",{detail:\"rua das flores\"})"))
        cb.onError(SpeechRecognizer.ERROR_NETWORK)
        assertEquals("A voz está sem conexão. Tente de novo.", ShadowToast.getTextOfLatestToast())
        // An empty result bundle is reported as not understood.
        cb.onResults(Bundle())
        assertEquals("Não consegui entender. Tente falar de novo.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun updateCheckReportsCurrentAndResponsavelHouseRecreates() {
        val created = ArrayList<Activity>()
        // Records every activity created so the recreated MainActivity can be picked up
        // afterwards.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(object : android.app.Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(x: Activity, b: Bundle?) { created += x }
            override fun onActivityStarted(x: Activity) {}
            override fun onActivityResumed(x: Activity) {}
            override fun onActivityPaused(x: Activity) {}
            override fun onActivityStopped(x: Activity) {}
            override fun onActivitySaveInstanceState(x: Activity, b: Bundle) {}
            override fun onActivityDestroyed(x: Activity) {}
        })
        openSignedIn()
        until { OriginWhitelist.readLoginHome(ctx) == "logistica" }
        // A forced check with the app up to date reports status current with forcado true.
        a.checkForUpdate(true, false); idle()
        assertTrue(script().contains("'hbx:atualizacao',{detail:{\"status\":\"current\",\"forcado\":true}}"))
        server.pairing.casaInicial = "responsavel"
        // The server's casaInicial is changed first, so the dispatch with 11 finds a new home,
        // stores it and recreates the activity.
        Thread(app.sync.tasks.CallbackDispatchRunnable(a, 11, ctx)).start()
        until { a.isDestroyed && created.size == 2 }
        assertEquals("responsavel", OriginWhitelist.readLoginHome(ctx))
        a = created[1] as MainActivity
        // The recreated screen signs in again but asks for the casas no more.
        until { web.lastLoadedUrl?.contains("/__hbx-app/entrar") == true }
        // Two fetches in total across both activities means the recreated screen fetched the casas
        // no more than once.
        assertEquals(2, server.requests("GET", "/modules/casas").size)
    }
}
