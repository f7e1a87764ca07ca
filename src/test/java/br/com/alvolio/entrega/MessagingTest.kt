/*
 * Drives push handling, push-token registration, recado pulls and heartbeats against StubServer
 * under Robolectric. HbxFirebaseMessagingService receives RemoteMessage data maps and either posts
 * notifications or hands work to MobileActionsHelper.executor; SyncTask and BackgroundExecutor run
 * sync jobs directly on the test thread. Work moves between the executor and the main looper, so
 * flush waits on an empty executor task and then idles the looper, twice, before anything is
 * asserted. AppNotifier and MobileActionsHelper keep static state, so setUp and tearDown reset the
 * listener, pendingRefresh and the push block between tests.
 */
package br.com.alvolio.entrega

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import app.sync.tasks.SyncTask
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StubServer
import server.TestKeyStore

/** Pushes, push registration, recados and heartbeat against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    lateinit var server: StubServer
    val ctx: Application get() = RuntimeEnvironment.getApplication()
    val msg get() = server.messaging
    val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    /**
     * Lazy, so the service is created once per test, only after setUp has pointed the app at the
     * server.
     */
    val service by lazy { Robolectric.setupService(HbxFirebaseMessagingService::class.java) }

    @Before fun setUp() {
        server = StubServer.start()
        System.setProperty("entrega.site", server.origin())
        TestKeyStore.install()
        // Without this grant no notification is posted;
        // salesNoticeOpensLauncherWithLeadOnlyWithPermission later revokes it.
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A 403 in an earlier test leaves this static flag set, which would stop registration in
        // every later test.
        MobileActionsHelper.pushRegistrationBlocked = false
        AppNotifier.register(null); AppNotifier.pendingRefresh = false
    }

    /**
     * Pending work is flushed before the listener is dropped and the server stopped, so late tasks
     * neither reach a stopped server nor leak into the next test.
     */
    @After fun tearDown() { flush(); AppNotifier.register(null); server.stop() }

    @Test fun auctionNoticeStoresReceiptMarksLoteAndRingsOnAlarm() {
        // With canal "alarme" the notice uses CANAL_ALARME; its tag is kept as a receipt and its
        // lote recorded in hbx_leilao_calados.
        service.onMessageReceived(RemoteMessage(mapOf("type" to "leiloes_aviso", "tag" to "saiu:9", "lote" to "L9", "texto" to "Saiu", "canal" to "alarme")))
        assertTrue(prefs("hbx_avisos_recibos").getString("recibos", "")!!.contains("saiu:9"))
        assertTrue(prefs("hbx_leilao_calados").contains("L9"))
        val n = nm.allNotifications.single()
        assertEquals("Aviso dos seus salvos", title(n))
        assertEquals(AppNotifier.CANAL_ALARME, n.channelId)
        // Without a canal the notice goes to CANAL_AVISOS, its lote is not recorded, and titulo
        // becomes the title.
        service.onMessageReceived(RemoteMessage(mapOf("type" to "leiloes_aviso", "tag" to "novo:1", "lote" to "L1", "titulo" to "Lance")))
        assertFalse(prefs("hbx_leilao_calados").contains("L1"))
        assertEquals(AppNotifier.CANAL_AVISOS, nm.allNotifications.first { title(it) == "Lance" }.channelId)
    }

    @Test fun salesNoticeOpensLauncherWithLeadOnlyWithPermission() {
        service.onMessageReceived(RemoteMessage(mapOf("type" to "vendas_aviso", "leadId" to "42")))
        val n = nm.allNotifications.single()
        assertEquals("Cliente respondeu" to "hbx_sales_actions", title(n) to n.channelId)
        val open = shadowOf(n.contentIntent).savedIntent
        // Tapping the notice opens OfflineLauncherActivity with the lead id as the hbxVendasLeadId
        // extra.
        assertEquals(OfflineLauncherActivity::class.java.name to "42", open.component!!.className to open.getStringExtra("hbxVendasLeadId"))
        shadowOf(ctx).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        service.onMessageReceived(RemoteMessage(mapOf("type" to "vendas_aviso", "leadId" to "43"), title = "Outro"))
        // With the permission denied the second notice is dropped, so only the first remains.
        assertEquals(1, nm.size())
    }

    @Test fun actionsAvailableFetchesAndTellsListenerElseWaits() {
        pair()
        msg.actions.add(JSONObject().put("id", "a1").put("kind", "call"))
        var heard = 0
        AppNotifier.register(object : AppNotifier.Listener { override fun onActionsAvailable() { heard++ } })
        service.onMessageReceived(RemoteMessage(mapOf("type" to "mobile_actions_available")))
        flush()
        // A registered listener is told once, after a single fetch of the pending actions.
        assertEquals(1 to 1, heard to server.requests("POST", "/mobile/actions/pending").size)
        AppNotifier.register(null)
        // With no listener, deleted messages still trigger a fetch, and pendingRefresh stays set
        // for the next screen.
        service.onDeletedMessages()
        flush()
        assertEquals(2, server.requests("POST", "/mobile/actions/pending").size)
        assertTrue(AppNotifier.pendingRefresh)
        // The main screen takes the waiting refresh when it opens, and opens the fetched action.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        flush()
        assertFalse(AppNotifier.pendingRefresh)
        // MainActivity consumes the waiting refresh; the sequence drains every started intent
        // until null, looking for MobileActionActivity.
        assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.any { it.component?.className == MobileActionActivity::class.java.name })
    }

    @Test fun newTokenRegistersWithVersionAnd403StopsRegistering() {
        pair()
        service.onNewToken("fcm-1")
        flush()
        val reg = msg.pushRegistrations["inst-1"]!!
        // The registration stores the token with the app version name and code under the
        // installation id the server maps to the token.
        assertEquals("fcm-1" to "1.0.18 (18)", reg.getString("pushToken") to reg.getString("appVersion"))
        msg.pushBlocked = true
        service.onNewToken("fcm-2"); service.onNewToken("fcm-3")
        flush()
        // fcm-2 gets the 403 that sets the block, so fcm-3 sends nothing and only two
        // registrations ever reach the server.
        assertEquals(2, server.requests("POST", "/mobile/actions/register-push").size)
    }

    @Test fun syncStartRegistersBeatsAndPullsAgainAfterInterval() {
        // The token is static; it is set before startSync so registration picks it up, and cleared
        // at the end of the test.
        FirebaseMessaging.getInstance().token = "fcm-9"
        pair()
        MobileActionsHelper.startSync(ctx)
        flush()
        assertEquals("fcm-9", msg.pushRegistrations["inst-1"]!!.getString("pushToken"))
        assertEquals(listOf("inst-1"), msg.heartbeats)
        assertEquals(1, server.requests("POST", "/mobile/logistica/recados/pull").size)
        // Advancing the clock 61 s must fire exactly one more pull, so the timer runs at most that
        // long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        flush()
        assertEquals(2, server.requests("POST", "/mobile/logistica/recados/pull").size)
        FirebaseMessaging.getInstance().token = null
    }

    @Test fun recadosStoredNotifiedByLevelAndAcknowledged() {
        pair()
        recado("r1", "normal", "Chegou"); recado("r2", "urgente", "Rápido"); recado("r3", "normal", "Nova OS 12\u0007")
        SyncTask(ctx, 7).run()
        assertEquals(listOf("r1", "r2", "r3"), msg.acknowledged)
        val titles = nm.allNotifications.map { title(it) }.toSet()
        // Urgent recados get a URGENTE prefix, and a text starting with "Nova OS" gets its own
        // title instead of the generic one.
        assertEquals(setOf("Recado da central", "URGENTE · Recado da central", "Nova OS"), titles)
        assertEquals(AppNotifier.CANAL_URGENTE, nm.allNotifications.first { title(it)!!.startsWith("URGENTE") }.channelId)
        // Each stored recado is stamped with recebidoNoAparelhoEm when it arrives.
        assertTrue(prefs("hbx_mobile_bridge").getString("logistica_recados_recebidos", "")!!.contains("\"recebidoNoAparelhoEm\""))
        // A recado already stored is acknowledged again but not notified again.
        recado("r1", "normal", "Chegou")
        SyncTask(ctx, 7).run()
        // An id already stored is acknowledged again so the server stops resending it, but the
        // notification count stays at three.
        assertEquals(listOf("r1", "r2", "r3", "r1"), msg.acknowledged)
        assertEquals(3, nm.size())
    }

    @Test fun recadosKeepNewest50() {
        pair()
        repeat(52) { recado("n$it", "normal", "t$it") }
        SyncTask(ctx, 7).run()
        val kept = org.json.JSONArray(prefs("hbx_mobile_bridge").getString("logistica_recados_recebidos", "[]"))
        // Of 52 recados n0 and n1 are dropped; the stored array keeps arrival order, so the oldest
        // kept, n2, comes first.
        assertEquals(50 to "n2", kept.length() to kept.getJSONObject(0).getString("id"))
    }

    @Test fun unpairedSendsNothingAnd401Unpairs() {
        for (type in listOf(4, 7)) SyncTask(ctx, type).run()
        // With no token stored, neither job sends any request.
        assertTrue(server.received.isEmpty())
        for (job in listOf<() -> Unit>({ SyncTask(ctx, 4).run() }, { SyncTask(ctx, 7).run() },
            { BackgroundExecutor(0, ctx, "fcm").run() })) {
            // Each pass stores a token the server doesn't know, so the job gets a 401 and must
            // clear the pairing.
            pair(known = false)
            job()
            assertNull(MobileActionsHelper.getPairingJson(ctx))
        }
        // Each of the three jobs sent the device token exactly once before being refused.
        assertEquals(3, server.received.count { it.json().has("deviceToken") })
    }

    fun recado(id: String, nivel: String, texto: String) = msg.recados.add(JSONObject().put("id", id).put("nivel", nivel).put("texto", texto))
    fun prefs(name: String) = ctx.getSharedPreferences(name, Context.MODE_PRIVATE)
    fun title(n: Notification) = n.extras.getString(Notification.EXTRA_TITLE)
    /**
     * One pass may post work that queues more, so two rounds of executor wait and looper idle are
     * run.
     */
    fun flush() {
        repeat(2) {
            MobileActionsHelper.executor.submit {}.get()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
    fun pair(known: Boolean = true) = pairDevice(server, known)
}

/** Stores a device token as pairing does; the server knows it unless [known] is false. */
fun pairDevice(server: StubServer, known: Boolean = true, token: String = "dev-tok") {
    val ctx = RuntimeEnvironment.getApplication()
    DevicePairingStore(ctx).apply { writeDeviceToken(token); assertNotNull(readDeviceToken()) }
    server.deviceTokens.apply { clear(); if (known) put(token, "inst-1") }
}
