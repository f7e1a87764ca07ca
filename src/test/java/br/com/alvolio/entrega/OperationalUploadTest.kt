/*
 * Checks that operational commands and proof files passed in by the page land in OperationalOutbox
 * and reach the tracking routes on StubServer, both through the flush that enqueueing starts and
 * through OperationalUploadJobService. The outbox is a process-wide singleton, so setUp closes and
 * drops it to get a fresh one each test. idle pumps the main looper until
 * PendingFlusher.inProgress clears. Rows stay queued while the server fails or the device is
 * unpaired without counting attempts; only rows the server rejects are dropped after MAX_ATTEMPTS.
 */
package br.com.alvolio.entrega

import android.app.Application
import android.app.job.JobScheduler
import android.os.Looper
import java.util.Base64
import org.json.JSONObject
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
import server.StubServer
import server.TestKeyStore
import server.TrackingRoutes

/** Operational commands and proof files queued by the page and sent by the outbox flush and its job. */
@RunWith(RobolectricTestRunner::class)
class OperationalUploadTest {
    lateinit var server: StubServer
    /**
     * Lazy, so the screen is built only in tests that use the bridge;
     * unpairedDeviceWaitsUncountedAndRejectedRowsStopAfterMaxAttempts never creates it.
     */
    val bridge by lazy { NativeAppBridge(Robolectric.buildActivity(MainActivity::class.java).setup().get()) }
    val ctx: Application get() = RuntimeEnvironment.getApplication()
    val outbox get() = OperationalOutbox.get(ctx)
    /**
     * Six bytes, so the server must report six received, and their hash is compared to the upload.
     */
    val foto = byteArrayOf(-1, -40, -1, 1, 2, 3)

    @Before fun setUp() {
        server = StubServer.start()
        System.setProperty("entrega.site", server.origin())
        TestKeyStore.install()
        // Closing before clearing releases the previous test's store so the next get opens a new
        // one.
        OperationalOutbox.instance?.close(); OperationalOutbox.instance = null
        DevicePairingStore(ctx).writeDeviceToken("tok"); server.deviceTokens["tok"] = "inst"
        MobileActionsHelper.executor.submit {}.get() // the background sync the screen starts
    }

    @After fun tearDown() { idle(); server.stop() }

    /**
     * Up to 500 rounds of 10 ms; it stops as soon as no flush is running.
     */
    fun idle() { repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (!PendingFlusher.inProgress.get()) return; Thread.sleep(10) } }
    /**
     * The idempotencyKey field travels as the Idempotency-Key header.
     */
    fun command(key: String) = JSONObject().put("routeId", "r1").put("deliveryId", "d1").put("type", "entregue")
        .put("idempotencyKey", key).put("payload", JSONObject().put("recebedor", "Ana")).toString()
    fun proof() = JSONObject().put("id", "f1").put("routeId", "r1").put("deliveryId", "d1").put("type", "foto")
        .put("dados", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(foto)).toString()

    fun runJob() = runUploadJob(OperationalUploadJobService::class.java)

    @Test fun commandFromPageReachesServerOnceWithItsKey() {
        assertTrue(bridge.registrarComandoOperacional(command("k1"))); idle()
        val sent = server.requests("POST", TrackingRoutes.COMMANDS).single()
        assertEquals("k1" to "Bearer tok", sent.header("Idempotency-Key") to sent.header("Authorization"))
        assertEquals("Ana", server.tracking.commands["k1"]!!.getJSONObject("payload").getString("recebedor"))
        assertTrue(outbox.commands().isEmpty())
        assertTrue(bridge.registrarComandoOperacional(command("k1"))); idle()
        assertEquals(2, server.requests("POST", TrackingRoutes.COMMANDS).size)
        // The same key sent twice reaches the server twice but is stored once.
        assertEquals(1, server.tracking.commands.size)
    }

    @Test fun proofFileFromPageIsUploadedWithMimeSizeAndHash() {
        assertTrue(bridge.registrarComprovante(proof())); idle()
        val got = server.tracking.proofs["f1"]!!
        assertEquals("image/jpeg", got.getString("mime"))
        assertEquals(6, got.getInt("received"))
        assertEquals(OperationalOutbox.sha256(foto), got.getString("sha256"))
        assertTrue(outbox.proofs().isEmpty())
        // After a successful upload the proof row and its file in comprovantes are both removed.
        assertEquals(0, java.io.File(ctx.filesDir, "comprovantes").list()!!.size)
    }

    @Test fun serverDownKeepsBothAndJobRetriesUntilItIsBack() {
        server.tracking.failing = true
        bridge.registrarComandoOperacional(command("k2")); idle()
        bridge.registrarComprovante(proof()); idle()
        assertEquals(1 to 1, outbox.commands().size to outbox.proofs().size)
        // A failed flush schedules the job with a 30 s minimum delay.
        assertEquals(30_000L, ctx.getSystemService(JobScheduler::class.java)!!.getPendingJob(PendingFlusher.JOB_ID)!!.minLatencyMillis)
        // An outage of more job runs than MAX_ATTEMPTS counts none: the rows still go once it is back.
        repeat(OperationalOutbox.MAX_ATTEMPTS) { assertTrue(runJob()) }
        assertTrue(outbox.hasPending())
        server.tracking.failing = false
        assertFalse(runJob())
        assertFalse(outbox.hasPending())
        assertEquals(setOf("k2") to setOf("f1"), server.tracking.commands.keys to server.tracking.proofs.keys)
    }

    @Test fun unpairedDeviceWaitsUncountedAndRejectedRowsStopAfterMaxAttempts() {
        // No main screen here: its own requests would clear the token on the 401s below.
        server.deviceTokens.clear()
        OperationalOutbox.enqueueCommand(ctx, command("k3")); idle()
        // While unpaired the row waits with zero attempts.
        assertEquals(0, outbox.commands().single().attempts)
        server.deviceTokens["tok"] = "inst"
        // A command with an empty routeId is refused at enqueue, which returns false.
        assertFalse(OperationalOutbox.enqueueCommand(ctx, JSONObject(command("k4")).put("routeId", "").toString()))
        // Proof whose stored bytes no longer match its hash: the server answers 422 each time.
        outbox.addProof("f2", "r1", "d1", "foto", EncodedProof(foto, "image/jpeg", "jpg"))!!.let { java.io.File(it.filePath).writeBytes(byteArrayOf(9)) }
        repeat(OperationalOutbox.MAX_ATTEMPTS) { PendingFlusher.flush(ctx) }
        // The rejected proof is dropped after MAX_ATTEMPTS flushes, and k3 is delivered once the
        // token is known again.
        assertEquals(emptyList<Any>() to emptyList<Any>(), outbox.proofs() to outbox.commands())
        assertFalse(PendingFlusher.flush(ctx).pending)
        assertNull(server.tracking.proofs["f2"])
    }

    @Test fun proofDataDecodesFromDataUrlOrPlainBase64() {
        val url = OperationalOutbox.decode("data:application/pdf;base64,JVBERg==", "")!!
        // The mime comes from the data URL, not the empty default; eight base64 characters ending
        // in "==" give 4 bytes.
        assertEquals("application/pdf" to 4, url.mime to url.bytes.size)
        assertEquals("image/png", OperationalOutbox.decode("iVBORw==", "image/png")!!.mime)
        // An empty string decodes to null, whatever the mime given.
        assertNull(OperationalOutbox.decode("", "image/png"))
    }
}
