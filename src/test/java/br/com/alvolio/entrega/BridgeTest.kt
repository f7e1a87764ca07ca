/*
 * Exercises MainActivity's page bridges under Robolectric against a local StubServer that records
 * every request. Each test pairs a device token with the server in setUp, opens the activity,
 * calls bridge methods the way page script would, and then checks what the server saw, what the
 * shadowed WebView loaded or evaluated, and which dialogs, toasts, intents or system services
 * resulted. Page calls arrive off the main thread, so page() runs them on a worker thread and then
 * drains the main looper, while until() polls for asynchronous outcomes. The site property and
 * test key store are set before any activity is built, and the server is stopped after every test.
 */
package br.com.alvolio.entrega

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.media.AudioManager
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import server.SiteRoutes
import server.StubServer
import server.TestKeyStore

/** The page's bridges (NativeAppBridge, HBXShellBridge) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    lateinit var server: StubServer
    /**
     * Replaced by each open(), so a test that opens twice works with the newest activity from then
     * on.
     */
    lateinit var a: MainActivity
    /**
     * Kept so a test can destroy the activity and then call a bridge that outlived it.
     */
    lateinit var screen: org.robolectric.android.controller.ActivityController<MainActivity>
    val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Both getters re-read a, so they follow whichever activity open() built last.
     */
    val bridge get() = a.nativeBridge
    val web get() = shadowOf(a.webView)
    var deviceToken = ""

    @Before fun setUp() {
        server = StubServer.start()
        System.setProperty("entrega.site", server.origin())
        TestKeyStore.install()
        // The server registers a screen for user "entregador" and returns its device token;
        // storing that token makes the app start already paired.
        deviceToken = server.pairing.addScreen("entregador", "Este celular")
        DevicePairingStore(ctx).writeDeviceToken(deviceToken)
    }

    @After fun tearDown() = server.stop()

    /**
     * Runs everything posted to the main looper so far.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs [f] off the main thread, as the page calls, then the main looper. */
    fun page(f: () -> Unit) { thread { f() }.join(); idle() }

    /**
     * Tries up to 300 times, draining the main looper and sleeping 10 ms between checks, which
     * gives a condition about three seconds before the test fails.
     */
    fun until(what: () -> Boolean) {
        repeat(300) { idle(); if (what()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    fun open(): MainActivity {
        screen = Robolectric.buildActivity(MainActivity::class.java).setup(); a = screen.get()
        // get() blocks this thread until the empty task has run on the helper's executor.
        MobileActionsHelper.executor.submit {}.get() // the background sync the screen starts
        return a
    }

    /**
     * Signed in means the WebView has loaded the /__hbx-app/entrar hand-off URL, which follows a
     * successful site-token exchange.
     */
    fun openSignedIn() {
        open()
        until { web.lastLoadedUrl?.contains("/__hbx-app/entrar") == true }
    }

    /**
     * Yields the latest dialog only while it is still showing, so a dismissed one reads as null.
     */
    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
    fun message(d: AlertDialog) = shadowOf(d).message.toString()
    /**
     * nextStartedActivity removes the intent it returns, so tests call started() right after
     * open() to drop startup intents before asserting on the next one.
     */
    fun started(): Intent? = shadowOf(a).nextStartedActivity

    /**
     * Depth-first search that returns the view itself when it matches, otherwise the first match
     * among its children in order.
     */
    fun <T : View> find(v: View, c: Class<T>): T? = if (c.isInstance(v)) c.cast(v)
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), c) } }

    /**
     * Adds a second screen for the same user and gives it a live site session under "st_outro", so
     * the next token request finds the user's screen already in use.
     */
    fun otherScreenActive(name: String) {
        val other = server.pairing.addScreen("entregador", name)
        server.site.sessions["st_outro"] = SiteRoutes.Session(other)
    }

    /**
     * The site token is requested with the device token as bearer and becomes a server session;
     * renewing it yields a different token and the server drops the old session.
     */
    @Test fun siteTokenComesFromServerWithDeviceTokenAndRefreshes() {
        openSignedIn()
        val token = bridge.tokenDoSite()
        assertEquals(deviceToken, server.requests("POST", "/mobile/devices/site-token").last().bearer())
        assertTrue(token in server.site.sessions)
        assertEquals(token, bridge.tokenAtualDoSite())
        val novo = bridge.tokenNovoDoSite(token)
        assertNotEquals(token, novo)
        assertFalse(token in server.site.sessions)
    }

    /**
     * With the device token unknown, startup launches PairingActivity and tokenDoSite fails with
     * status 401; after the token is registered again and the user blocked, a renewal fails with
     * 403.
     */
    @Test fun apiErrorStatusReachesTheController() {
        server.deviceTokens.remove(deviceToken)
        open()
        until { shadowOf(a).nextStartedActivity?.component?.className == PairingActivity::class.java.name }
        assertEquals(401, (runCatching { bridge.tokenDoSite() }.exceptionOrNull() as ApiException).status)
        server.deviceTokens[deviceToken] = "x"
        DevicePairingStore(ctx).writeDeviceToken(deviceToken)
        server.site.blocked += "entregador"
        assertEquals(403, (runCatching { bridge.tokenNovoDoSite(null) }.exceptionOrNull() as ApiException).status)
    }

    /**
     * The in-use dialog names the other screen; its positive button takes the session over,
     * loading the hand-off URL and ending the other session.
     */
    @Test fun screenInUseListsScreensAndUseHereTakesIt() {
        otherScreenActive("Celular da Ana")
        open()
        until { dialog() != null }
        assertTrue(message(dialog()!!).contains("Celular da Ana"))
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { web.lastLoadedUrl?.contains("/__hbx-app/entrar") == true }
        assertFalse("st_outro" in server.site.sessions)
    }

    /**
     * When the take-over is refused because the user is blocked, the app ends up loading the site
     * root.
     */
    @Test fun useHereRefusedGoesOnAsAnUnforcedRequest() {
        otherScreenActive("Celular da Ana")
        open()
        until { dialog() != null }
        server.site.blocked += "entregador"
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { web.lastLoadedUrl == server.origin() + "/" }
    }

    /**
     * The negative button finishes the activity and leaves the other screen's session untouched.
     */
    @Test fun screenInUseCancelFinishesTheTask() {
        otherScreenActive("Celular da Ana")
        open()
        until { dialog() != null }
        dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        assertTrue(a.isFinishing)
        assertTrue("st_outro" in server.site.sessions)
    }

    /**
     * The request count taken before the two checks must grow, so at least one check reaches the
     * server, yet no dialog shows while no other screen exists; once one exists, a requested check
     * plus a PulseTask run shows its name.
     */
    @Test fun screenCheckAsksOnlyWhenRequestedAndShowsATakenScreen() {
        openSignedIn()
        val before = server.requests("POST", "/mobile/devices/site-token").size
        bridge.checkScreen(false); bridge.checkScreen(true)
        until { server.requests("POST", "/mobile/devices/site-token").size > before }
        assertNull(dialog())
        otherScreenActive("Tablet")
        page { bridge.verificarTela(true) }
        a.handler.post(PulseTask(a, 1)); until { dialog() != null }
        assertTrue(message(dialog()!!).contains("Tablet"))
    }

    /**
     * The engine is reported ready by calling its init listener with SUCCESS; speaking then uses
     * pt-BR and takes audio focus, and finishing the utterance "fala" gives the focus back.
     */
    @Test fun speechSpeaksPtBrWithAudioFocusAndGivesItBack() {
        open(); idle()
        val tts = shadowOf(bridge.tts!!)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        page { bridge.falar("Chegou na parada") }
        assertEquals("Chegou na parada", tts.lastSpokenText)
        assertEquals("pt-BR", tts.currentLanguage.toLanguageTag())
        val audio = shadowOf(ctx.getSystemService(AudioManager::class.java))
        assertTrue(audio.lastAudioFocusRequest != null)
        tts.utteranceProgressListener.onDone("fala"); idle()
        assertTrue(audio.lastAbandonedAudioFocusRequest != null)
        page { bridge.pararLeitura() }
        assertTrue(tts.isStopped)
    }

    /**
     * Text given before the engine is ready is held and spoken as soon as onInit reports SUCCESS.
     */
    @Test fun speechBeforeTheEngineIsReadyWaitsForIt() {
        open(); idle()
        page { bridge.falar("Oi") }
        val tts = shadowOf(bridge.tts!!)
        assertNull(tts.lastSpokenText)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Oi", tts.lastSpokenText)
    }

    /**
     * Registers an activity for each app's navigation intent built from exactly the coordinates
     * the tests pass, so only those requests resolve.
     */
    fun install(vararg apps: NavigationApp) = apps.forEach { app ->
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "p.${app.name}"; name = "p.${app.name}.A" } }
        shadowOf(ctx.packageManager).addResolveInfoForIntent(NavigationAppPicker.buildIntent(app, NavigationRequest(-23.5, -46.6, "Casa")), info)
    }

    /**
     * With every app installed, navegar shows a list; picking item 1 starts that app's package and
     * saves the choice, so the second call skips the list and starts the navigation URI directly.
     */
    @Test fun navigationChooserSavesTheChoiceAndLaunches() {
        install(*NavigationApp.values())
        open()
        page { bridge.navegar("-23.5", "-46.6", "Casa") }
        val list = find(dialog()!!.window!!.decorView, ListView::class.java)!!
        list.performItemClick(list, 1, 1); idle()
        assertEquals("com.google.android.apps.maps", started()!!.`package`)
        assertEquals("google_maps", ctx.getSharedPreferences("hbx_navegacao", 0).getString("hbx_navigation_app", null))
        page { bridge.navegar("-23.5", "-46.6", "Casa") }
        assertEquals("google.navigation:q=-23.5,-46.6", started()!!.dataString)
    }

    /**
     * A saved app that is not installed is forgotten and, with none installed, a toast asks for
     * one; with only WAZE installed it starts without a saved choice, and a non-numeric latitude
     * starts nothing.
     */
    @Test fun navigationRules() {
        val prefs = ctx.getSharedPreferences("hbx_navegacao", 0)
        prefs.edit().putString("hbx_navigation_app", "waze").apply()
        open()
        page { bridge.navegar("-23.5", "-46.6", "Casa") }
        assertNull(prefs.getString("hbx_navigation_app", null))
        assertEquals("Instale o Waze ou o Google Maps para iniciar a navegação.", ShadowToast.getTextOfLatestToast())
        install(NavigationApp.WAZE)
        page { bridge.navegar("-23.5", "-46.6", "Casa") }
        assertEquals("https://waze.com/ul?ll=-23.5,-46.6&navigate=yes", started()!!.dataString)
        page { bridge.navegar("x", "-46.6", "Casa") }
        assertNull(started())
    }

    /**
     * The text travels inside the chooser's EXTRA_INTENT as EXTRA_TEXT, not on the chooser itself.
     */
    @Test fun shareOpensTheShareSheet() {
        open()
        page { bridge.compartilhar("Pedido 7") }
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Pedido 7", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    /**
     * sair clears the device token and starts ClosingActivity with next_pairing set; the token is
     * written back and the activity reopened so limparDados is checked from a paired state too.
     */
    @Test fun logoutUnpairsAndClearingGoesThroughClosingToPairing() {
        open(); started()
        page { bridge.sair() }
        assertNull(DevicePairingStore(ctx).readDeviceToken())
        val closing = started()!!
        assertEquals(ClosingActivity::class.java.name, closing.component!!.className)
        assertTrue(closing.getBooleanExtra("next_pairing", false))
        DevicePairingStore(ctx).writeDeviceToken(deviceToken)
        open(); started()
        page { bridge.limparDados() }
        assertEquals(ClosingActivity::class.java.name, started()!!.component!!.className)
    }

    /**
     * These two commands are called straight from the test thread, not through page().
     */
    @Test fun pairingAndGateCommands() {
        openSignedIn(); started()
        bridge.voltarAoPorteiroDoSite()
        assertEquals(server.origin() + "/", web.lastLoadedUrl)
        bridge.irParaPareamento()
        assertEquals(PairingActivity::class.java.name, started()!!.component!!.className)
        assertTrue(a.isFinishing)
    }

    /**
     * A one-stop route becomes pendingRoute and shows the tracking dialog; opening that stop
     * dispatches an hbx:parada event to the page.
     */
    @Test fun routeAndStopCommandsReachTheirHandlers() {
        open()
        page { bridge.iniciarRota("""{"raioM":80,"paradas":[{"id":"p1","nome":"Loja","lat":-23.5,"lng":-46.6}],"rotaId":"r1","modo":"entrega"}""") }
        idle()
        assertEquals("Rastreamento da rota", shadowOf(dialog()!!).title.toString())
        assertEquals(listOf("p1"), a.pendingRoute!!.stops.map { it.id })
        page { bridge.abrirParada("p1") }
        assertTrue(web.lastEvaluatedJavascript.contains("hbx:parada"))
    }

    @Test fun deviceCommandsDoWhatTheirNamesSay() {
        // Both permissions are granted first so the notification and speech-capture commands are
        // not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        open(); started()
        page { bridge.vibrar() }
        assertTrue(shadowOf(ctx.getSystemService(Vibrator::class.java)).isVibrating)
        page { bridge.mostrarNotificacao() }
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        assertEquals(1, nm.allNotifications.size)
        page { bridge.esconderNotificacao() }
        assertEquals(0, nm.allNotifications.size)
        page { bridge.abrirConfiguracoes() }
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started()!!.action)
        page { bridge.recarregarPagina() }
        assertEquals(1, web.reloadInvocations)
        page { bridge.iniciarCaptura() }
        assertTrue(a.speechListening)
        page { bridge.pararCaptura() }
        assertFalse(a.speechListening)
        page { bridge.atualizarEstado() }
        assertTrue(web.lastEvaluatedJavascript.contains("hbx:conexao"))
        page { bridge.avisar("Carga conferida") }
        assertEquals("Carga conferida", ShadowToast.getTextOfLatestToast())
    }

    @Test fun flagCommandsReachTheScreen() {
        open()
        // All four flags are set in one page call, then cleared the same way except verificarTela.
        page { bridge.telaCheia(true); bridge.teclado(true); bridge.manterTelaLigada(true); bridge.verificarTela(true) }
        assertTrue(a.fullscreen)
        assertEquals(a.webView, a.keyboardTarget)
        assertTrue(a.screenCheckRequested)
        assertTrue(a.window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        page { bridge.modoEscuro(true) }
        assertEquals(android.graphics.Color.parseColor("#080D17"), a.window.statusBarColor)
        page { bridge.telaCheia(false); bridge.teclado(false); bridge.manterTelaLigada(false) }
        assertFalse(a.fullscreen)
        assertNull(a.keyboardTarget)
        assertTrue(a.window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
    }

    @Test fun intentLinksOpenOnlyBrowsableActivitiesOfOtherApps() {
        open(); started()
        // The intent URI names this app's own ClosingActivity; the started intent has no component
        // and carries CATEGORY_BROWSABLE, so the named component is dropped.
        page { bridge.abrirIntent("intent://x#Intent;scheme=geo;component=br.com.alvolio.entrega/.ClosingActivity;end") }
        val i = started()!!
        assertNull(i.component)
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test fun pageMessagesReachTheController() {
        openSignedIn(); started()
        // Three seconds of uptime must pass before the plan toast can show, as MainScreenTest also
        // relies on.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        page { bridge.mensagem("""{"tipo":"plano"}""") }
        assertEquals("O plano se vê pelo computador, em portal.example", ShadowToast.getTextOfLatestToast())
        page { bridge.mensagem("""{"tipo":"compartilhar","texto":"Oi"}""") }
        assertEquals(Intent.ACTION_CHOOSER, started()!!.action)
        page { bridge.mensagem("""{"tipo":"sair"}""") }
        assertNull(DevicePairingStore(ctx).readDeviceToken())
        DevicePairingStore(ctx).writeDeviceToken(deviceToken)
        // After the activity is destroyed a "sair" message no longer reaches the controller, so
        // the device token survives.
        screen.destroy()
        page { bridge.mensagem("""{"tipo":"sair"}""") }
        assertEquals(deviceToken, DevicePairingStore(ctx).readDeviceToken())
    }

    @Test fun setRotaIsWhereALaterReauthReturns() {
        openSignedIn()
        // The path set here is what the next startAuth carries as the pending request's destino.
        page { a.shellBridge.setRota("/pedidos/7?aba=itens") }
        val controller = a.pairingController!!
        controller.startAuth(null)
        until { !controller.requestInFlight && controller.pendingRequest.get()?.destino == "/pedidos/7?aba=itens" }
    }

    @Test fun mapProgressReachesThePage() {
        open()
        // The action is invoked with 3 and 10 from a worker thread and must still reach the page
        // as hbx:mapa-progresso.
        thread { ProgressMapAction(bridge)(3, 10) }.join(); idle()
        assertTrue(web.lastEvaluatedJavascript.contains("hbx:mapa-progresso"))
    }
}
