/*
 * Covers PairingActivity against StubServer: pairing by code, by login and password with the
 * provisional-password dialog, the screen-limit dialog, routing by casaInicial, and the check of a
 * stored token. The top-level helpers find views by walking the decor view tree by hint or visible
 * text, and await pumps the main looper until a condition holds, because pairing requests finish
 * off the main thread. reachesMain counts a pairing as successful when MainActivity starts on the
 * site's /hoje page and the server maps the stored token to this installation id.
 */
package br.com.alvolio.entrega

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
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
import org.robolectric.shadows.ShadowAlertDialog
import server.StubServer
import server.TestKeyStore

/**
 * Lists the view and all its descendants depth-first, parent before children.
 */
fun viewsOf(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { viewsOf(v.getChildAt(it)) } else emptyList()
fun Activity.field(hint: String) = viewsOf(window.decorView).filterIsInstance<EditText>().first { it.hint == hint }
/**
 * Clicks the first shown TextView, including buttons, whose text matches exactly; it throws if
 * none does.
 */
fun Activity.tap(text: String) = viewsOf(window.decorView).first { it is TextView && it.isShown && it.text.toString() == text }.performClick()
/**
 * EditTexts are skipped so text typed into a field never counts as a shown message.
 */
fun Activity.shows(text: String) = viewsOf(window.decorView).any { it is TextView && it.isShown && it !is EditText && it.text.contains(text) }
fun Activity.started(): Intent? = shadowOf(this).nextStartedActivity
/**
 * Polls until some activity is started and returns its intent, or times out through await.
 */
fun Activity.awaitStart(): Intent { var next: Intent? = null; await("start") { next = started(); next != null }; return next!! }
fun click(d: AlertDialog) { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }
fun await(what: String = "", ok: () -> Boolean) {
    // Up to 400 rounds of 15 ms, about 6 s, then an AssertionError naming what was awaited.
    repeat(400) { shadowOf(Looper.getMainLooper()).idle(); if (ok()) return; Thread.sleep(15) }
    throw AssertionError("timeout $what")
}
fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): T =
    Robolectric.buildActivity(cls, intent).setup().get()
/** A device token this installation holds and the server knows. */
fun pairHere(server: StubServer): String {
    val store = DevicePairingStore(RuntimeEnvironment.getApplication())
    store.writeDeviceToken("dt_aqui")
    server.deviceTokens["dt_aqui"] = store.getInstallationId()
    return "dt_aqui"
}

/** Pairing screen, device token and device session against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    lateinit var server: StubServer
    val pairing get() = server.pairing
    val store get() = DevicePairingStore(RuntimeEnvironment.getApplication())

    @Before fun setUp() {
        server = StubServer.start()
        System.setProperty("entrega.site", server.origin())
        TestKeyStore.install()
    }

    @After fun tearDown() = server.stop()

    private fun screen() = launch(PairingActivity::class.java)
    /**
     * The token is cleared first, or the screen would go straight to the session check.
     */
    private fun unpaired(): PairingActivity { store.clearDeviceToken(); return screen() }
    private fun PairingActivity.code(code: String) { field("Código").setText(code); tap("Vincular") }
    private fun PairingActivity.login(login: String, senha: String) {
        // The login fields appear only after the login option is tapped.
        tap("Entrar com login e senha"); field("Login").setText(login); field("Senha").setText(senha); tap("Entrar")
    }
    private fun PairingActivity.reachesMain() {
        val main = awaitStart()
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(server.origin() + "/hoje", main.dataString)
        assertEquals(store.getInstallationId(), server.deviceTokens[store.readDeviceToken()])
    }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    @Test fun pairByCodeStoresTokenAndOpensMainElseShowsWhy() {
        pairing.addCode("482913")
        screen().apply { code("482913") }.reachesMain()
        // After pairing, /modules/casas is requested exactly once, carrying the new token as a
        // Bearer header.
        assertEquals("Bearer " + store.readDeviceToken(), server.requests("GET", "/modules/casas").single().header("Authorization"))
        unpaired().apply { code("000000"); await { shows("Código inválido ou vencido") } }
        // A host under .invalid never resolves, so the request fails as having no internet.
        System.setProperty("entrega.site", "http://sem-rede.invalid")
        unpaired().apply { code("482913"); await { shows("Sem internet agora") } }
    }

    @Test fun pairByLoginAndPasswordThenTooManyAttempts() {
        pairing.passwords["ana"] = "segredo1"
        screen().apply { login("ana", "segredo1") }.reachesMain()
        // With one attempt allowed, the retry after a wrong password is refused as too many
        // attempts.
        pairing.maxAttempts = 1
        val a = unpaired()
        a.login("ana", "errada"); await { a.shows("Login ou senha incorretos.") }
        a.tap("Entrar"); await { a.shows("Muitas tentativas") }
    }

    @Test fun provisionalPasswordAsksForANewOneAndResendsIt() {
        pairing.passwords["ana"] = "prov1234"; pairing.provisional.add("ana")
        val a = screen()
        a.login("ana", "prov1234")
        await { dialog()?.isShowing == true }
        assertEquals("Crie sua senha", shadowOf(dialog()).title)
        // The dialog holds two fields, the new password first and its repeat second.
        val (nova, repete) = viewsOf(shadowOf(dialog()).view).filterIsInstance<EditText>()
        fun attempt(x: String, y: String, error: String?) {
            // Old errors are cleared so one left from an earlier attempt cannot pass the next
            // check.
            nova.error = null; repete.error = null
            nova.setText(x); repete.setText(y); click(dialog())
            if (error != null) assertEquals(error, (nova.error ?: repete.error).toString())
        }
        attempt("curta", "curta", "Use 8 caracteres ou mais")
        attempt("novaSenha9", "outraSenha9", "As duas não são iguais")
        attempt("prov1234", "prov1234", "Precisa ser diferente da provisória")
        // Eight or more characters, both equal and different from the provisional one: no error,
        // and the dialog closes.
        attempt("novaSenha9", "novaSenha9", null)
        assertFalse(dialog().isShowing)
        a.reachesMain()
        // The new password is resent in the password-pair request as novaSenha.
        assertEquals("novaSenha9", server.requests("POST", "/mobile/devices/password-pair").last().json().getString("novaSenha"))
        assertEquals("novaSenha9", pairing.passwords["ana"])
    }

    @Test fun screenLimitShowsOtherScreensAndUseHereForcesIt() {
        // An existing screen makes the code pairing hit the screen limit.
        val other = pairing.addScreen("entregador", "Celular do João")
        pairing.addCode("482913")
        val a = screen()
        a.code("482913")
        await { dialog()?.isShowing == true }
        assertEquals("Sua conta está em uso em outra tela", shadowOf(dialog()).title)
        assertTrue(shadowOf(dialog()).message.contains("Celular do João"))
        click(dialog())
        a.reachesMain()
        // The positive button resends the pairing with forceScreen, which removes the other
        // screen's token.
        assertTrue(server.requests("POST", "/mobile/devices/pair").last().json().getBoolean("forceScreen"))
        assertFalse(server.deviceTokens.containsKey(other))
    }

    @Test fun casaInicialDecidesWhereThePairingGoes() {
        pairing.casaInicial = "leiloes"
        pairing.addCode("1")
        val a = screen()
        a.code("1")
        await { a.shows("Esta conta é do Pregão Exemplo") }
        assertNull(a.started())
        // A casaInicial of leiloes is refused with a message; no token is stored and nothing is
        // started.
        assertNull(store.readDeviceToken())
        pairing.casaInicial = "responsavel"
        screen().apply { pairing.addCode("2"); code("2") }.reachesMain()
        assertEquals("responsavel", OriginWhitelist.readLoginHome(RuntimeEnvironment.getApplication()))
        server.route("GET", "/modules/casas") { StubServer.Reply.error(500, "ERRO", "falhou") }
        unpaired().apply { pairing.addCode("3"); code("3") }.reachesMain()
        // If /modules/casas fails, pairing still completes but no login home is saved.
        assertNull(OriginWhitelist.readLoginHome(RuntimeEnvironment.getApplication()))
    }

    @Test fun storedTokenGoesStraightToTheSessionAndA401AsksToPairAgain() {
        pairHere(server)
        screen().reachesMain()
        // The server no longer knows the token, so the session check gets a 401 and the stored
        // token is cleared.
        server.deviceTokens.clear()
        val a = screen()
        await { a.shows("Vincule novamente este aparelho") }
        assertNull(store.readDeviceToken())
    }

    @Test fun linksOpenTheSitePagesOutsideTheApp() {
        val a = screen()
        for ((text, path) in listOf("Política de privacidade" to "/politicas", "Termos de uso" to "/termos")) {
            a.tap(text)
            assertEquals(server.origin() + path, a.started()!!.dataString)
        }
        a.tap("Entrar com login e senha"); a.tap("Esqueci minha senha")
        // The reset link opens the site's /reset-password page with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to server.origin() + "/reset-password", a.started()!!.let { it.action to it.dataString })
    }
}
