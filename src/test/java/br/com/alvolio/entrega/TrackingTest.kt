/*
 * Drives route tracking end to end under Robolectric against a stub server. MainActivity's
 * nativeBridge starts and stops routes, and RotaService receives simulated GPS fixes. The outbox
 * database and TrackingScheduler upload the events that are queued. Fixes go through the shadow
 * LocationManager and are followed by idle(), which pumps the main looper until no upload is in
 * progress, so assertions see what a fix produced. Shared statics are cleared before each test
 * because they outlive it.
 */
package br.com.alvolio.entrega

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import app.tracking.TrackingStore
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech
import server.StubServer
import server.TestKeyStore

/** Starts the upload job [cls] as JobScheduler would; true when it asks to be rescheduled. */
fun runUploadJob(cls: Class<out JobService>): Boolean {
    // Polls every 10 ms, 500 times, so a job that has not finished after about five seconds fails
    // the test.
    val job = Robolectric.setupService(cls)
    job.onStartJob(Shadow.newInstanceOf(JobParameters::class.java))
    repeat(500) { if (shadowOf(job).getIsJobFinished()) return shadowOf(job).getIsRescheduleNeeded(); Thread.sleep(10) }
    throw AssertionError("job did not finish")
}

/** Route start, arrivals, telemetry upload, route end and the arrival screen. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    lateinit var server: StubServer
    val ctx: Application get() = RuntimeEnvironment.getApplication()
    val rota = NativeRouteRequest(50, listOf(Stop("p1", "Rua A", -23.5, -46.6), Stop("p2", "Rua B", -23.6, -46.7)), "r1", "carro", "s1")
    /**
     * The same route as rota, in the JSON form the page hands to the native bridge.
     */
    val json = """{"paradas":[{"id":"p1","nome":"Rua A","lat":-23.5,"lng":-46.6},{"id":"p2","nome":"Rua B","lat":-23.6,"lng":-46.7}],"raioM":50,"rotaId":"r1","modo":"carro","sessaoId":"s1"}"""
    val store get() = TrackingStore(ctx, 9)
    val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    val lm get() = shadowOf(ctx.getSystemService(LocationManager::class.java))

    @Before fun setUp() {
        server = StubServer.start()
        System.setProperty("entrega.site", server.origin())
        TestKeyStore.install()
        // The outbox database instance and ActiveRouteState are static, so each test clears them
        // before it starts.
        TrackingOutboxDb.instance?.close(); TrackingOutboxDb.instance = null
        ActiveRouteState.clear(); ActiveRouteState.arrivalListener = null; ActiveRouteState.pendingArrivals.clear()
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Lets pending uploads finish before the server goes away.
     */
    @After fun tearDown() { idle(); server.stop() }

    /**
     * Pumps the main looper until TrackingScheduler reports no upload in progress, giving up after
     * about five seconds.
     */
    fun idle() { repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (!TrackingScheduler.inProgress.get()) return; Thread.sleep(10) } }
    fun pair() { DevicePairingStore(ctx).writeDeviceToken("tok"); server.deviceTokens["tok"] = "inst" }
    /**
     * Drains every service start recorded so far, so each call sees only the starts since the last
     * one.
     */
    fun startedServices() = generateSequence { shadowOf(ctx).nextStartedService }.map { it.component?.className }.toList()
    fun rows() = HbxTrackingHelper.getOutboxDb(ctx).pending(100).map { it.event }
    var clock = System.currentTimeMillis()
    fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 5f; time = clock; elapsedRealtimeNanos = clock * 1_000_000; clock += 11_000 // past the 10 s request interval
    }
    fun at(lat: Double, lng: Double) { lm.simulateLocation(fix(lat, lng)); idle() }

    /**
     * Grants location and registers the route first, then creates and starts RotaService directly,
     * without the page's consent dialog.
     */
    fun service(route: NativeRouteRequest = rota): RotaService {
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        ActiveRouteState.start(ctx, route)
        return Robolectric.buildService(RotaService::class.java).create().startCommand(0, 1).get().also { idle() }
    }

    /**
     * The arrival screen's buttons are found by position in the LinearLayout set as its content:
     * the tests use 2 to confirm and 3 to dismiss.
     */
    fun button(a: ChegadaActivity, i: Int) = (a.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout).getChildAt(i) as Button

    fun runJob() = runUploadJob(TrackingUploadJobService::class.java)

    @Test fun routeFromPageAsksConsentThenRunsServiceWithItsStops() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The page's start asks for consent first. Accepting stores accepted_v1 and then requests
        // location. Only once location is granted does RotaService start, with the parsed stops
        // and a queued START event.
        a.nativeBridge.iniciarRota(json); idle()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Rastreamento da rota", shadowOf(d).title.toString())
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(a.getSharedPreferences("hbx_tracking_disclosure", 0).getBoolean("accepted_v1", false))
        val asked = shadowOf(a).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        shadowOf(a).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0)); idle()
        assertTrue(RotaService::class.java.name in startedServices())
        assertEquals(rota.stops, ActiveRouteState.rotaAtiva)
        val s = Robolectric.buildService(RotaService::class.java).create().startCommand(0, 1).get()
        assertEquals("Rota em andamento", shadowOf(s).lastForegroundNotification.extras.getString("android.title"))
        assertEquals(StopEventType.START, rows().single().type)
    }

    @Test fun declinedDisclosureStartsNothingAndIsNotAskedAgain() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.nativeBridge.iniciarRota(json); idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        ShadowAlertDialog.reset()
        // A declined disclosure is remembered: a second start shows no dialog and starts no
        // service.
        a.nativeBridge.iniciarRota(json); idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(RotaService::class.java.name in startedServices())
    }

    @Test fun arrivalNotifiesOnceSpeaksAndQueuesArrivalAndGpsLossIsShown() {
        val s = service()
        // 0.0003° of latitude is inside the route's 50 m radius.
        at(-23.5003, -46.6) // ~33 m from p1
        val n = nm.allNotifications.single { it.channelId == "chegada" }
        assertEquals("Rua A" to "Você chegou no endereço", n.extras.getString("android.title") to n.extras.getString("android.text"))
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(ChegadaActivity::class.java.name to "p1", open.component!!.className to open.getStringExtra("paradaId"))
        assertEquals(listOf("p1"), rows().filter { it.type == StopEventType.ARRIVAL }.map { it.deliveryId })
        // Speech comes after a delay, so the looper is advanced 1.3 s before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        assertEquals("Chegou: Rua A", shadowOf(s.textToSpeech).lastSpokenText)
        // A second fix near p1 and one far from both stops add neither a notification nor an
        // event.
        at(-23.5002, -46.6)
        at(-23.55, -46.65) // far from both stops
        assertEquals(1, nm.allNotifications.count { it.channelId == "chegada" })
        assertEquals(1, rows().count { it.type == StopEventType.ARRIVAL })
        // Turning GPS off sets gpsDisabled and rewrites the route notification; a fix after
        // turning it back on clears the flag.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false); idle()
        assertTrue(s.gpsDisabled)
        assertEquals("GPS desligado: ligue a localização para seguir a rota.", nm.getNotification(RotaService.ID_ROTA).extras.getString("android.text"))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true); at(-23.55, -46.65)
        assertFalse(s.gpsDisabled)
    }

    @Test fun arrivalWithoutRouteSessionGivesQueuedEventsTheStoredOne() {
        service(rota.copy(trackingSessionId = null))
        // Queues an event for the same route without a session id. After the arrival, every queued
        // event is expected to carry the session the store created for r1.
        HbxTrackingHelper.getOutboxDb(ctx).enqueue(TrackingEvent("r1", null, "e0", StopEventType.ARRIVAL, "p0", 1L, null))
        at(-23.5003, -46.6)
        assertEquals(listOf(store.getSessionId("r1")!!), rows().map { it.sessionId }.distinct())
    }

    @Test fun voiceOffInRouteSettingsKeepsArrivalSilent() {
        // voz false is sent through the page and the arrival listener is then cleared, so the
        // later arrival at p2 stays with the service; neither speech nor a pending stop is
        // expected.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().nativeBridge.iniciarRota(json.replace("}]", "}],\"voz\":false")); idle()
        ActiveRouteState.arrivalListener = null
        val s = service()
        at(-23.6, -46.7)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        assertNull(shadowOf(s.textToSpeech).lastSpokenText)
        assertTrue(s.rotaPendentes.isEmpty())
    }

    @Test fun telemetryJobUploadsEventsAndFailuresRetryOrBlock() {
        service(); at(-23.55, -46.65)
        pair()
        // The job finishes without asking to be rescheduled once START and the far fix's PERIODIC
        // event are uploaded in that order.
        assertFalse(runJob())
        assertEquals(listOf("START", "PERIODIC"), server.tracking.events.values.map { it.getString("type") })
        assertTrue(rows().isEmpty())
        server.tracking.failing = true
        at(-23.5, -46.6) // arrival at p1
        assertEquals(1, rows().size)
        // A failed upload keeps the arrival queued and schedules the job again with a 30 s minimum
        // latency.
        assertEquals(30_000L, ctx.getSystemService(JobScheduler::class.java)!!.getPendingJob(TrackingScheduler.JOB_ID)!!.minLatencyMillis)
        server.tracking.failing = false
        server.deviceTokens.clear()
        // A token the server no longer knows ends the flush with nothing pending and blocks the
        // route, after which its arrivals are not queued.
        assertFalse(TrackingScheduler.flush(ctx).pending)
        assertTrue(store.isBlocked("r1"))
        at(-23.6, -46.7) // p2 on a blocked route queues nothing
        assertEquals(1, rows().size)
    }

    @Test fun stopQueuesEndEndsSessionAndStopsService() {
        pair()
        val s = service()
        // Stopping from the page stops the service, marks r1 as ending and queues END. The flush
        // sends END, records ended:r1 and drops the session id.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().nativeBridge.pararRastreamento(); idle()
        assertTrue(shadowOf(s).isStoppedBySelf)
        assertTrue(store.isEnding("r1"))
        TrackingScheduler.flush(ctx)
        assertEquals("END", server.tracking.events.values.last().getString("type"))
        assertTrue(ctx.getSharedPreferences("hbx_tracking_sessions_v1", 0).getBoolean("ended:r1", false))
        assertNull(store.getSessionId("r1"))
    }

    @Test fun arrivalScreenConfirmHandsStopOnAndDismissCancelsItsTask() {
        val intent = android.content.Intent(ctx, ChegadaActivity::class.java).putExtra("paradaId", "p1").putExtra("nome", "Rua A")
        val a = Robolectric.buildActivity(ChegadaActivity::class.java, intent).setup().get()
        // Confirming hands p1 to pendingArrivals, opens MainActivity and finishes; a listener set
        // afterwards receives p1 at once.
        button(a, 2).performClick()
        assertEquals(listOf("p1"), ActiveRouteState.pendingArrivals.toList())
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        var heard = ""
        ActiveRouteState.arrivalListener = ActiveRouteState.ArrivalListener { heard = it }
        assertEquals("p1", heard)

        ActiveRouteState.arrivalListener = null
        val s = service()
        at(-23.6, -46.7)
        // With no listener, the service's arrival at p2 waits in pendingArrivals.
        assertEquals(listOf("p2"), ActiveRouteState.pendingArrivals.toList())
        val b = Robolectric.buildActivity(ChegadaActivity::class.java, intent.putExtra("paradaId", "p2")).setup().get()
        // Dismissing also takes the stop out of the service's pending list and keeps it silent.
        button(b, 3).performClick()
        // A dismissed stop is not handed to the next main screen.
        assertTrue(ActiveRouteState.pendingArrivals.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        assertTrue(s.rotaPendentes.isEmpty())
        assertNull(shadowOf(s.textToSpeech).lastSpokenText)
        assertTrue(b.isFinishing)
    }

    @Test fun locationFilterRejectsMockInaccurateStaleOutOfOrderAndJumps() {
        // prev lies 10 s before now, with 5 m accuracy.
        val now = 1_000_000_000L
        fun s(lat: Double, t: Long, acc: Double = 5.0, mock: Boolean = false) = TrackingLocationSample(lat, -46.6, acc, null, null, t, mock)
        val prev = s(-23.5, now - 10_000)
        fun code(f: TrackingLocationSample) = LocationFilter.check(f, prev, now).rejectionCode
        assertEquals("mock", code(s(-23.5, now, mock = true)))
        assertEquals("accuracy", code(s(-23.5, now, acc = 150.0)))
        // Three minutes old counts as stale. A time 20 s before now is older than prev, so it is
        // out of order.
        assertEquals("stale", code(s(-23.5, now - 3 * 60_000)))
        assertEquals("out_of_order", code(s(-23.5, now - 20_000)))
        assertEquals("jump", code(s(-23.6, now))) // 11 km in 10 s
        // 0.0005° is about 55 m in 10 s, or 5.5 m/s, which counts as moving; staying at prev's
        // spot does not.
        val ok = LocationFilter.check(s(-23.5005, now), prev, now)
        assertTrue(ok.accepted && ok.moving)
        assertFalse(LocationFilter.check(s(-23.5, now), prev, now).moving)
    }

    @Test fun uploadAnswersDropBadPointsAndClosedRouteTurnsTerminal() {
        pair()
        val db = HbxTrackingHelper.getOutboxDb(ctx)
        // Latitude 95 lies outside ±90, so the first flush is expected to strip the point but keep
        // the event without a retry; the second flush uploads it.
        val bad = TrackingEventRecord(TrackingLocationSample(95.0, 0.0, 5.0, null, null, 1L, false), 1)
        db.enqueue(TrackingEvent("r1", "s1", "e1", StopEventType.PERIODIC, null, 1L, bad))
        val first = TrackingScheduler.flush(ctx)
        assertTrue(first.pending && !first.retry)
        assertNull(rows().single().point)
        TrackingScheduler.flush(ctx)
        assertTrue(rows().isEmpty() && server.tracking.events.containsKey("e1"))
        // The server reports r2 closed, so its event is dropped and the route blocked.
        server.tracking.closedRoutes.add("r2")
        db.enqueue(TrackingEvent("r2", null, "e2", StopEventType.START, null, 2L, null))
        assertFalse(TrackingScheduler.flush(ctx).pending)
        assertTrue(store.isBlocked("r2") && rows().isEmpty())
    }
}
