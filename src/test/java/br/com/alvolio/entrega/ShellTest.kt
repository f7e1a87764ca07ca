/*
 * Tests the app's entry screens under Robolectric against a stub server. OfflineLauncherActivity
 * turns a view or share intent into a pending destination and forwards to OpeningActivity, which
 * goes on to pairing, MainActivity or a failure message. A pending destination is kept in three
 * places at once: the forwarded extra, the hbx_destino_pendente preferences and
 * EntregaHelper.pendingDestination. destination() checks that all three agree. Closing, the
 * notification-permission dialog and the launcher component's enabled state are tested too.
 */
package br.com.alvolio.entrega

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import server.StubServer
import server.TestKeyStore

/** Launcher, opening, closing and notification-permission screens. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    lateinit var server: StubServer
    val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        server = StubServer.start()
        System.setProperty("entrega.site", server.origin())
        TestKeyStore.install()
        // pendingDestination is static and would otherwise carry one test's destination into the
        // next.
        EntregaHelper.pendingDestination = null
    }

    @After fun tearDown() = server.stop()

    private fun prefs(name: String) = ctx.getSharedPreferences(name, 0)
    private fun open(intent: Intent): Intent {
        val next = launch(OfflineLauncherActivity::class.java, intent).started()!!
        assertEquals(OpeningActivity::class.java.name, next.component!!.className)
        return next
    }
    private fun share(text: String) = open(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))
    private fun destination(next: Intent) = JSONObject(next.getStringExtra("hbxDestinoCompartilhado")!!).also {
        assertEquals(it.toString(), prefs("hbx_destino_pendente").getString("json", null))
        assertEquals(it.toString(), EntregaHelper.pendingDestination)
    }

    @Test fun sharedLinksAndTextsBecomeThePendingDestination() {
        val chegar = JSONObject().put("titulo", "Lote\n7").put("foto", "http://x/f.jpg").put("loteId", "L-7/<b>")
        val geo = destination(open(Intent(Intent.ACTION_VIEW, Uri.parse("geo:-23.550,-46.633?q=Rua%20A")).putExtra("hbxChegarNoLeilao", chegar.toString())))
        // geo:-23.550,-46.633 gives lat -23.55 and lng -46.633, the label comes from q with %20
        // decoded, and link stays empty.
        assertEquals("-23.55 -46.633 Rua A ", "${geo["lat"]} ${geo["lng"]} ${geo["rotulo"]} ${geo["link"]}")
        // The arrival card is expected cleaned: the newline in titulo becomes a space, the photo
        // link is emptied and loteId keeps only L-7b.
        assertEquals("""{"titulo":"Lote 7","foto":"","loteId":"L-7b"}""", geo.getJSONObject("chegar").toString())
        val maps = destination(open(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/place/X/@-23.5505,-46.6333,17z"))))
        assertEquals(-23.5505 to -46.6333, maps.getDouble("lat") to maps.getDouble("lng"))
        val url = destination(share("Olha https://maps.google.com/?q=-23.5505,-46.6333."))
        assertEquals(-46.6333, url.getDouble("lng"), 0.0)
        // Bare coordinates in shared text are read too, and the words before them become the
        // label.
        val loose = destination(share("Doca 3 -23.5505, -46.6333"))
        assertEquals("Doca 3", loose.getString("rotulo"))
        // Cleared first, so the null check below shows that a text without coordinates stores
        // nothing, rather than passing on an older value.
        prefs("hbx_destino_pendente").edit().clear().commit()
        assertFalse(share("sem destino aqui").hasExtra("hbxDestinoCompartilhado"))
        assertNull(prefs("hbx_destino_pendente").getString("json", null))
    }

    @Test fun geoLinkWithoutValidCoordinatesKeepsItsTitleAndLink() {
        val link = "geo:-23.55,-46.63?q=Rua%20A"
        val geo = destination(open(Intent(Intent.ACTION_VIEW, Uri.parse(link))))
        // Unlike the geo link in the test above, these coordinates are expected to give null lat
        // and lng, while the label and the raw link are kept.
        assertEquals("null null Rua A $link", "${geo["lat"]} ${geo["lng"]} ${geo["rotulo"]} ${geo["link"]}")
    }

    @Test fun leadIdIsSavedAndTakenOffTheIntent() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("hbxVendasLeadId", "42").putExtra("leadId", "7")
        val launcher = launch(OfflineLauncherActivity::class.java, intent)
        // hbxVendasLeadId wins over leadId: 42 is stored both in the hbx_vendas_destino
        // preferences and in pendingLeadId, and both extras are removed from the intent.
        assertEquals("42" to "42", prefs("hbx_vendas_destino").getString("json", null) to EntregaHelper.pendingLeadId)
        assertFalse(launcher.intent.hasExtra("hbxVendasLeadId") || launcher.intent.hasExtra("leadId"))
    }

    @Test fun openingReachesMainWithTheEntryOrPairingOrShowsTheFailure() {
        // Without a stored device token, opening goes straight to pairing.
        assertEquals(PairingActivity::class.java.name, launch(OpeningActivity::class.java).started()!!.component!!.className)
        pairHere(server)
        val intent = Intent(ctx, OpeningActivity::class.java).putExtra("hbxDestinoCompartilhado", "{}")
        val opening = launch(OpeningActivity::class.java, intent)
        val main = opening.awaitStart()
        // Once paired, opening reaches MainActivity at the site's /hoje and passes the shared
        // destination extra on.
        assertEquals(MainActivity::class.java.name to server.origin() + "/hoje", main.component!!.className to main.dataString)
        assertEquals("{}", main.getStringExtra("hbxDestinoCompartilhado"))
        // A token the server no longer knows is expected to show the disconnection message, start
        // nothing and erase the stored token.
        server.deviceTokens.clear()
        val failed = launch(OpeningActivity::class.java)
        await { failed.shows("Este aparelho foi desconectado") }
        assertNull(failed.started())
        assertNull(DevicePairingStore(ctx).readDeviceToken())
    }

    @Test fun offlineResumeOpensTheLastEntryWhenTheServerIsOut() {
        pairHere(server)
        OfflineSessionStore.getInstance(ctx).save("http://site/hoje")
        val launcher = launch(OfflineLauncherActivity::class.java, Intent(Intent.ACTION_MAIN))
        val next = launcher.started()!!
        // With a saved offline entry, the launcher flags the start as an offline resume.
        assertTrue(next.getBooleanExtra("hbxOfflineResume", false))
        // Port 1 on localhost refuses connections, so the server is out. The flagged opening
        // resumes the saved entry, while the plain one shows the failure.
        System.setProperty("entrega.site", "http://127.0.0.1:1")
        val opening = launch(OpeningActivity::class.java, next)
        assertEquals("http://site/hoje", opening.awaitStart().dataString)
        val plain = launch(OpeningActivity::class.java)
        await { plain.shows("Não deu pra falar com o servidor") }
    }

    @Test fun closingEndsTheAppOrReturnsToPairing() {
        val closing = launch(ClosingActivity::class.java, Intent(ctx, ClosingActivity::class.java).putExtra("next_pairing", false))
        // The test advances the main looper one second before checking, so the closing step may
        // wait up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(closing.isFinishing)
        assertNull(closing.started())
        val again = launch(ClosingActivity::class.java, Intent(ctx, ClosingActivity::class.java).putExtra("next_pairing", true))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val next = again.started()!!
        assertEquals(PairingActivity::class.java.name, next.component!!.className)
        // Returning to pairing clears the task, so nothing of the old session stays under it.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test fun notificationPermissionGrantedOrDeniedThenSettings() {
        val perm = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        fun answer(granted: Boolean): NotificationPermissionActivity {
            val a = launch(NotificationPermissionActivity::class.java)
            // Clicks the dialog's default button, which is expected to request POST_NOTIFICATIONS,
            // then answers that request.
            click(ShadowAlertDialog.getLatestAlertDialog())
            val asked = shadowOf(a).lastRequestedPermission
            assertEquals(perm.toList(), asked.requestedPermissions.toList())
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            a.onRequestPermissionsResult(asked.requestCode, perm, intArrayOf(result))
            return a
        }
        assertTrue(answer(true).isFinishing)
        val denied = answer(false)
        // A denial keeps the screen open; the next dialog click opens this app's settings page and
        // finishes.
        assertFalse(denied.isFinishing)
        click(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, denied.started()!!.action)
        assertTrue(denied.isFinishing)
    }

    @Test fun launcherStateFollowsTheComponentAndDefaultsToEnabled() {
        assertTrue(LauncherStateHelper.isLauncherEnabled(ctx))
        ctx.packageManager.setComponentEnabledSetting(
            ComponentName(ctx, OfflineLauncherActivity::class.java), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
        assertFalse(LauncherStateHelper.isLauncherEnabled(ctx))
    }
}
