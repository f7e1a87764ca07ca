/*
 * Robolectric tests that drive alarm recados, mobile actions and tones against a stub server. Each
 * test starts the server, sets entrega.site to its origin, installs test keys, grants notification
 * permission and pairs the device. Recados or actions are pulled by a sync task or a push, and
 * screens are opened from the intents the app builds. Answers are read back from the hbx_missoes
 * preferences queue. flush drains the mobile-actions executor and the main looper twice, so work
 * that one posts to the other also finishes.
 */
package br.com.alvolio.entrega

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.sync.tasks.SyncTask
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech
import server.StubServer
import server.TestKeyStore

/** Alarm missions, mobile actions and sounds. */
@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    lateinit var server: StubServer
    val ctx: Application get() = RuntimeEnvironment.getApplication()
    val msg get() = server.messaging

    @Before fun setUp() {
        server = StubServer.start()
        System.setProperty("entrega.site", server.origin())
        TestKeyStore.install()
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        pairDevice(server)
        // Resets AppNotifier's static state so nothing carries over between tests.
        AppNotifier.register(null); AppNotifier.pendingRefresh = false
    }

    /**
     * Flushes before stopping, so queued reports reach the server while it is still up.
     */
    @After fun tearDown() { flush(); AppNotifier.register(null); server.stop() }

    /** Pulls an alarm recado and opens the screen its full-screen notice raises. */
    fun alarm(): MissaoAlarmeActivity {
        msg.recados.add(JSONObject().put("id", "r9").put("nivel", "alarme").put("texto", "Volte à base"))
        SyncTask(ctx, 7).run()
        // single() fails the test unless the pull posted exactly one notification.
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Builds the screen from the intent saved in the full-screen PendingIntent, as a launch
        // from the notice would.
        return Robolectric.buildActivity(MissaoAlarmeActivity::class.java, shadowOf(n.fullScreenIntent).savedIntent).setup().get()
    }

    @Test fun alarmRecadoRaisesScreenSpeaksAndEntendiReachesServer() {
        val a = alarm()
        // The screen must show over the lock screen and turn the display on.
        assertTrue(shadowOf(a).showWhenLocked && shadowOf(a).turnScreenOn)
        assertEquals("ALARME · Recado da central", (a.window.decorView.withText("ALARME").first() as TextView).text)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Delivers a successful TTS init before the spoken text is checked.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Recado da central. Volte à base", shadowOf(tts).lastSpokenText)
        button(a, "Entendi").performClick()
        assertTrue(a.isFinishing)
        // The answer is queued locally at once, before any upload.
        assertEquals("entendi", answers().getJSONObject(0).getString("resposta"))
        flush()
        // After flushing, the server holds the answer under recado_ plus the recado id, and the
        // local queue is empty.
        assertEquals("entendi", msg.answers["recado_r9"]!!.getString("resposta"))
        assertEquals(0, answers().length())
    }

    @Test fun twoAlarmsInOnePullEachGetTheirOwnScreen() {
        // LAUNCH_MULTIPLE lets each alarm intent open its own screen instead of reusing one.
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, ctx.packageManager.getActivityInfo(ComponentName(ctx, MissaoAlarmeActivity::class.java), 0).launchMode)
        msg.recados.add(JSONObject().put("id", "r1").put("nivel", "alarme").put("texto", "Volte à base"))
        msg.recados.add(JSONObject().put("id", "r2").put("nivel", "alarme").put("texto", "Passe na doca 3"))
        SyncTask(ctx, 7).run()
        val screens = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
            .map { Robolectric.buildActivity(MissaoAlarmeActivity::class.java, shadowOf(it.fullScreenIntent).savedIntent).setup().get() }
            .associateBy { it.messageText.value }
        assertEquals(setOf("Volte à base", "Passe na doca 3"), screens.keys)
        button(screens.getValue("Volte à base"), "Entendi").performClick()
        button(screens.getValue("Passe na doca 3"), "Entendi").performClick()
        // Each screen answers only its own recado.
        assertEquals(setOf("recado_r1", "recado_r2"), (0 until 2).map { answers().getJSONObject(it).getString("id") }.toSet())
    }

    @Test fun responderAsksToUnlockFirstThenOpensApp() {
        val km = shadowOf(ctx.getSystemService(KeyguardManager::class.java))
        km.setKeyguardLocked(true)
        val a = alarm()
        button(a, "Responder").performClick()
        // With the keyguard locked, Responder only waits: the screen stays open and no answer is
        // queued.
        assertFalse(a.isFinishing)
        assertEquals(0, answers().length())
        km.setKeyguardLocked(false) // the user unlocks
        // The unlock completes the answer and opens OfflineLauncherActivity.
        assertTrue(a.isFinishing)
        assertEquals("responder", answers().getJSONObject(0).getString("resposta"))
        assertEquals(OfflineLauncherActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun answersKeepNewest20OnePerId() {
        // Built without setup, only to serve as a Context for saveRecadoAnswer.
        val a = Robolectric.buildActivity(MissaoAlarmeActivity::class.java, Intent().putExtra("missaoId", "x")).get()
        // 22 distinct ids keep the newest 20, so recado_2 comes first. Saving recado_5 again keeps
        // one entry for it, now last at index 19 with v 2.
        for (i in 0 until 22) HbxTrackingHelper.saveRecadoAnswer(a, JSONObject().put("id", "recado_$i").toString())
        HbxTrackingHelper.saveRecadoAnswer(a, JSONObject().put("id", "recado_5").put("v", 2).toString())
        val list = answers()
        assertEquals(20 to "recado_2", list.length() to list.getJSONObject(0).getString("id"))
        assertEquals(2, list.getJSONObject(19).getInt("v"))
    }

    @Test fun mobileActionOpensAndReportsCompletedWithElapsedSeconds() {
        msg.actions.add(JSONObject().put("id", "a1").put("kind", "call").put("phone", "+5511999").put("contactName", "Ana"))
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        MobileActionsHelper.watchActions(host)
        // A push of type mobile_actions_available triggers the fetch; the flush lets it open the
        // action screen from the host.
        Robolectric.setupService(HbxFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage(mapOf("type" to "mobile_actions_available")))
        flush()
        val open = shadowOf(host).nextStartedActivity
        val screen = Robolectric.buildActivity(MobileActionActivity::class.java, open).setup().get()
        // Seven seconds pass while the screen is open, and they are reported as elapsedSeconds 7.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7))
        button(screen, "Ligar").performClick()
        // A call action dials through a tel: URI with the action's phone.
        assertEquals("tel:+5511999", shadowOf(screen).nextStartedActivity.data.toString())
        assertTrue(screen.isFinishing && screen.completed)
        flush()
        val report = msg.statusReports.single()
        assertEquals(listOf("a1", "completed", 7), listOf(report.get("actionId"), report.get("status"), report.get("elapsedSeconds")))
        // Closing without doing it reports nothing.
        msg.actions.add(JSONObject().put("id", "a2").put("kind", "message").put("phone", "1"))
        // The second action is fetched and opened directly, without a push.
        MobileActionsHelper.syncPending(ctx)
        MobileActionsHelper.openPending(host)
        flush()
        val other = Robolectric.buildActivity(MobileActionActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        button(other, "Agora não").performClick()
        flush()
        assertTrue(other.isFinishing)
        // Still one report, because declining sends nothing.
        assertEquals(1, msg.statusReports.size)
    }

    @Test fun soundPlaysOnceLoadedUnlessOffSilencedOrLate() {
        val res = SoundManager.specs.getValue("recado").resId
        // Builds a fresh manager each time so no load state carries over. It requests the tone
        // before the load ends, runs setup, then reports the load result to the pool's shadow.
        fun played(setup: (SoundManager) -> Unit = {}, preview: Boolean = false, ok: Boolean = true): Boolean {
            val s = SoundManager(ctx)
            s.tocar("recado", preview)
            setup(s)
            shadowOf(s.pool).notifyResourceLoaded(res, ok)
            // A failed load leaves no waiting request and no id, so the next request loads again.
            if (!ok) assertTrue(s.pending.isEmpty() && s.soundIds.isEmpty())
            return shadowOf(s.pool).wasResourcePlayed(res)
        }
        assertTrue(played())
        assertFalse(played(ok = false))
        // 501 ms between the request and the end of its load is too late for the tone to play.
        assertFalse(played({ ShadowSystemClock.advanceBy(Duration.ofMillis(501)) }))
        // Turning the recado kind off stops normal plays but not previews.
        ctx.getSharedPreferences("hbx_notificacoes", Context.MODE_PRIVATE).edit().putBoolean("recado", false).commit()
        assertFalse(played())
        assertTrue(played(preview = true))
        (ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode = AudioManager.RINGER_MODE_SILENT
        assertFalse(played(preview = true))
    }

    /**
     * The local queue of recado answers waiting to be sent.
     */
    fun answers() = JSONArray(ctx.getSharedPreferences("hbx_missoes", 0).getString("recado_respostas_pendentes", "[]"))
    fun button(a: Activity, text: String) = a.window.decorView.withText(text).filterIsInstance<Button>().first()
    /**
     * FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case.
     */
    fun View.withText(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
    fun flush() = repeat(2) {
        // The empty task returns only after earlier executor work is done, and idle runs what that
        // work posted to the main thread.
        MobileActionsHelper.executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
