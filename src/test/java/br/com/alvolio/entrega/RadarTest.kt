/*
 * Checks the daily radar-file sync against a stub server. RadarSync.sync downloads the points file
 * into a directory under filesDir and returns a result whose motivo says what happened.
 * RadarSync.start runs the same sync in the background and is tracked by the running flag. The
 * stored estado.txt decides whether today was already synced, so amanha() rewrites its dates to
 * move a test to another day.
 */
package br.com.alvolio.entrega

import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class RadarTest {
    private lateinit var server: StubServer
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val dir get() = File(ctx.filesDir, "radares")
    private val token = "tok-radar"
    private val pontos = "-23.55,-46.63,60\n-23.56,-46.64,40\n-23.57,-46.65,80\n"

    @Before fun setUp() {
        server = StubServer.start()
        System.setProperty("entrega.site", server.origin())
        server.deviceTokens[token] = "inst-1"
        server.maps.setRadar(pontos)
        // nextAttemptAt is shared between tests, so a pause left by an earlier failure would
        // otherwise make sync return PAUSADO.
        RadarSync.nextAttemptAt = 0L
    }

    @After fun tearDown() = server.stop()

    private fun sync() = RadarSync.sync(RadarClient(), dir, token)

    // The next day: the stored state says the last sync was long ago.
    private fun amanha() = File(dir, "estado.txt").let { it.writeText(it.readText().replace(Regex("(sincronizado|dia)=[^\n]*"), "$1=2000-01-01")) }

    @Test fun firstSyncStoresTheFileThenAlreadyToday() {
        // The start the app makes once it holds the device token.
        RadarSync.start(ctx, token)
        val until = System.currentTimeMillis() + 10_000
        // Polls every 20 ms, for at most 10 s, until the background sync clears running.
        while (RadarSync.running.get() && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals(pontos, File(dir, RadarSync.ARQUIVO).readText())
        assertEquals(SyncResult.JA_HOJE, sync().motivo)
        // Once a day at most: a later start the same day starts nothing.
        RadarSync.start(ctx, token)
        assertFalse(RadarSync.running.get())
        amanha()
        server.maps.setRadar(pontos + "-23.58,-46.66,60\n")
        val r = sync()
        assertEquals(SyncResult.OK, r.motivo)
        assertEquals(server.maps.radarGz.size.toLong(), r.bytesGz)
        // bytesCrus is the uncompressed size: three 17-character lines make 51, and the added
        // 17-character line brings it to 68, now holding 4 points.
        assertEquals(pontos.length + 17L, r.bytesCrus)
        assertEquals(4, r.pontos)
        assertEquals("Bearer $token", server.requests("GET", "/mobile/radares/arquivo").last().header("Authorization"))
    }

    @Test fun nothingNewerBadSealAndServerDown() {
        assertEquals(SyncResult.OK, sync().motivo)
        amanha()
        assertEquals(SyncResult.SEM_NOVIDADE, sync().motivo)
        assertEquals(SyncResult.JA_HOJE, sync().motivo)
        amanha()
        server.maps.setRadar("-1,-1,30\n")
        server.maps.radarSeal = "00ff"
        assertEquals(SyncResult.FALHA_SELO, sync().motivo)
        assertEquals(pontos, File(dir, RadarSync.ARQUIVO).readText())
        server.maps.radarDown = true
        // Marks a sync as running, as start would, then runs the background work directly; with
        // the server down the test expects the flag cleared and a pause of about 30 minutes (1 800
        // 000 ms, with 10 s of slack).
        RadarSync.running.set(true)
        BackgroundExecutor(1, ctx, token).run()
        assertFalse(RadarSync.running.get())
        assertTrue(RadarSync.nextAttemptAt - System.currentTimeMillis() in 1_790_000L..1_800_000L)
        assertEquals(SyncResult.PAUSADO, sync().motivo)
    }

    @Test fun dailyCapNoNetworkAndDisk() {
        server.maps.radarDown = true
        // Six network failures in a day are allowed; the seventh attempt is refused with TETO_DIA.
        repeat(6) { assertEquals(SyncResult.FALHA_REDE, sync().motivo) }
        assertEquals(SyncResult.TETO_DIA, sync().motivo)
        // A .invalid host never resolves, which the test expects as SEM_REDE; the new directory
        // starts without the failures counted above.
        assertEquals(SyncResult.SEM_REDE, RadarSync.sync(RadarClient("http://sem-rede.invalid"), File(ctx.filesDir, "r2"), token).motivo)
        val file = File(ctx.filesDir, "arquivo").apply { writeText("x") }
        // A plain file given as the directory cannot hold the download.
        assertEquals(SyncResult.FALHA_DISCO, RadarSync.sync(RadarClient(), file, token).motivo)
        server.maps.radarDown = false
        // With its token no longer known the server refuses the request, and the test expects that
        // to count as a network failure.
        server.deviceTokens.clear()
        assertEquals(SyncResult.FALHA_REDE, RadarSync.sync(RadarClient(), File(ctx.filesDir, "r3"), token).motivo)
    }
}
