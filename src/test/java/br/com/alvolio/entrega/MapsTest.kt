/*
 * Exercises the offline map download under Robolectric, both through the page bridge on
 * MainActivity and by calling OfflineMapManager directly with a fresh PmtilesRangeReader. setUp
 * serves a tile archive from StubServer at the URL in the entrega.mapa property, fakes a validated
 * unmetered network and stores a device token. Bridge calls return an empty string when accepted
 * and do the work on a background worker, so evento polls OfflineMapManager.running before reading
 * the event the page received. Tiles land gzipped under root/tiles, and readStamp returns the
 * recorded identity and plan that later runs and getStatus compare against.
 */
package br.com.alvolio.entrega

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import org.robolectric.RuntimeEnvironment
import br.com.alvolio.entrega.HbxTrackingHelper.latToTileY
import br.com.alvolio.entrega.HbxTrackingHelper.lonToTileX
import java.io.File
import java.util.zip.GZIPInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONArray
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import server.StubServer
import server.TestKeyStore

@RunWith(RobolectricTestRunner::class)
class MapsTest {
    private lateinit var server: StubServer
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the directory is worked out from the current test application on every access.
     */
    private val root get() = OfflineMapManager.mapDir(ctx)
    /**
     * The name OfflineMapManager uses for the map; setUp serves the archive under it, so around()
     * with its default ident records the same identity as a download made through the bridge.
     */
    private val id = OfflineMapManager.mapFileName
    /**
     * This point lies inside the tile box built in setUp, which spans lon -46.7 to -46.56 and lat
     * -23.48 to -23.62.
     */
    private val lat = -23.55
    private val lon = -46.63

    @Before fun setUp() {
        server = StubServer.start()
        // The app reads its map URL from this property; pageDownloadTakesTheMapNamedBySetting
        // overrides it before opening the screen.
        System.setProperty("entrega.mapa", server.origin() + "/mapa/$id")
        // z8-13 tiles name themselves; every z14 tile is the same "mar", so the file holds runs.
        val tiles = HashMap<Long, ByteArray>()
        // The y range runs from the northern latitude -23.48 to the southern -23.62 because tile y
        // grows southward, so both ranges ascend.
        for (z in 8..14) for (x in lonToTileX(-46.7, z)..lonToTileX(-46.56, z)) for (y in latToTileY(-23.48, z)..latToTileY(-23.62, z))
            // Tiles are keyed by their Hilbert id; each z8 to z13 tile holds its own "tz/x/y"
            // text, so the test can check exactly which tile a file came from.
            tiles[HbxTrackingHelper.tileToHilbertId(z, x, y)] = (if (z == 14) "mar" else "t$z/$x/$y").toByteArray()
        server.maps.setTiles(tiles, true, 5)
        // A validated, unmetered network passes the checks the bridge makes before downloading;
        // pageRequestsRefused shows the refusals that otherwise follow.
        rede(true, true)
        TestKeyStore.install()
        // Registers a screen on the server and stores its token on the device.
        DevicePairingStore(ctx).writeDeviceToken(server.pairing.addScreen("entregador", "Este celular"))
    }

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // The detail of the last hbx:mapa event, once the map worker is done.
    private fun evento(a: MainActivity): JSONObject {
        // Polls up to 1000 times at 10 ms, about 10 s. Once running is false, each remaining
        // iteration returns before the sleep, so the wait ends almost at once.
        repeat(1000) { if (!OfflineMapManager.running.get()) return@repeat; Thread.sleep(10) }
        // Runs whatever the worker posted to the main looper, including the script sent to the
        // page.
        shadowOf(Looper.getMainLooper()).idle()
        val js = shadowOf(a.webView).lastEvaluatedJavascript
        assertTrue(js, js.contains("hbx:mapa\""))
        // The detail is a JSON string literal holding JSON: the text between "detail:" and the
        // last "}));" is wrapped in brackets, parsed as an array, and its first string is parsed
        // again as an object.
        return JSONObject(JSONArray("[" + js.substringAfter("detail:").substringBeforeLast("}));") + "]").getString(0))
    }

    @After fun tearDown() = server.stop()

    /**
     * The validated capability makes the manager see the device as online, and the not-metered
     * capability lets downloads that require Wi-Fi go ahead.
     */
    private fun rede(validated: Boolean, unmetered: Boolean) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        if (unmetered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Downloads a 2 km radius around the fixed point and ignores progress; the result carries
     * status, tilesDone and the planned bytes.
     */
    private fun around(ident: String = id, dir: File = root) =
        OfflineMapManager.downloadAround(PmtilesRangeReader(), dir, ident, lat, lon, 2.0) { _, _ -> }

    private fun box(b: BoundingBox, from: Int = 12, to: Int = 14) =
        OfflineMapManager.downloadBox(PmtilesRangeReader(), root, id, b, from, to) { _, _ -> }

    /**
     * Counts every file in the tiles tree, whatever its zoom, so leftover files would show up
     * here.
     */
    private fun stored() = File(root, "tiles").walkTopDown().filter { it.isFile }.toList()

    private fun text(f: File) = String(GZIPInputStream(f.inputStream()).readBytes())

    @Test fun downloadAroundAPoint() {
        val a = open()
        assertEquals("", a.nativeBridge.baixarMapaAoRedor("""{"lat":$lat,"lon":$lon,"raioKm":2}"""))
        val r = evento(a)
        assertEquals("ok", r.getString("status"))
        val files = stored()
        // The tile count in the event must match the files on disk, so nothing is written that was
        // not reported.
        assertEquals(r.getInt("tiles"), files.size)
        assertTrue(files.all { it.name.endsWith(".pbf.gz") })
        // The tile holding the point at z14 comes from a run; a z10 one carries its own name.
        val z14 = OfflineMapManager.existingTile(root, 14, lonToTileX(lon, 14), latToTileY(lat, 14))!!
        assertEquals("mar", text(z14))
        assertEquals("t10/${lonToTileX(lon, 10)}/${latToTileY(lat, 10)}", text(OfflineMapManager.existingTile(root, 10, lonToTileX(lon, 10), latToTileY(lat, 10))!!))
        val stamp = OfflineMapManager.readStamp(root)!!
        assertEquals(files.size, stamp.tilesPlanned)
        assertEquals(id, stamp.identity)
        // A second run fetches nothing new; a new map identity wipes the old tiles first.
        assertEquals(0, around().tilesDone)
        // A stray file at a zoom the archive never serves; only a wipe can remove it.
        File(root, "tiles/3/0/0.pbf").apply { parentFile!!.mkdirs() }.writeText("velho")
        // A changed identity wipes the tree and downloads every tile again, the same count as the
        // first run.
        assertEquals(files.size, around("brasil-novo.pmtiles").tilesDone)
        assertFalse(File(root, "tiles/3/0/0.pbf").exists())
    }

    @Test fun pageDownloadTakesTheMapNamedBySetting() {
        System.setProperty("entrega.mapa", server.origin() + "/mapa/brasil-20261201.pmtiles")
        val a = open()
        assertEquals("", a.nativeBridge.baixarMapaAoRedor("""{"lat":$lat,"lon":$lon,"raioKm":2}"""))
        assertEquals("ok", evento(a).getString("status"))
        // The stored identity is the last path segment of the configured URL.
        assertEquals("brasil-20261201.pmtiles", OfflineMapManager.readStamp(root)!!.identity)
    }

    @Test fun downloadABox() {
        val a = open()
        assertEquals("", a.nativeBridge.baixarMapaCaixa("""{"sul":-23.56,"oeste":-46.64,"norte":-23.54,"leste":-46.62,"zoomMin":12,"zoomMax":14}"""))
        val r = evento(a)
        assertEquals("ok", r.getString("status"))
        assertTrue(r.getInt("tiles") > 0)
        assertEquals(r.getInt("tiles"), stored().size)
        // BoundingBox takes west, south, east, north, matching the oeste, sul, leste and norte
        // keys sent to the bridge above.
        val b = BoundingBox(-46.64, -23.56, -46.62, -23.54)
        // A 20 by 20 degree box is refused as too large before any tile is planned.
        assertEquals("grandeDemais", box(BoundingBox(-60.0, -30.0, -40.0, -10.0)).status.chave)
        // West and east are swapped, so the box is empty and is refused as having no coordinate.
        assertEquals("semCoordenada", box(BoundingBox(-46.62, -23.56, -46.64, -23.54)).status.chave)
        val before = server.received.size
        val again = box(b)
        assertEquals("ok", again.status.chave)
        // The repeat download of the same box sends no request to the server at all.
        assertEquals(before, server.received.size)
    }

    @Test fun failures() {
        // The server ignores Range and returns the whole file; the error text names this, and
        // status shows it as HTTP 200.
        server.maps.ignoreRange = true
        around().let { assertEquals("falhaRede", it.status.chave); assertTrue(it.networkError, it.networkError.contains("INTEIRO")) }
        server.maps.ignoreRange = false
        server.maps.cutBytes = 1
        // The header survives one byte short; the bands don't.
        around().let { assertEquals("falhaRede", it.status.chave); assertTrue(it.networkError.isNotEmpty()); assertEquals(0, it.tilesDone) }
        server.maps.cutBytes = 0
        // A regular file passed as the map directory makes every write fail, which counts as a
        // disk failure, not a network one.
        val file = File(ctx.filesDir, "arquivo").apply { writeText("x") }
        around(dir = file).let { assertEquals("falhaDisco", it.status.chave); assertTrue(it.diskError.isNotEmpty()) }
    }

    @Test fun status() {
        val r = around()
        // Online but metered, so getStatus must report online true and unmetered false.
        rede(true, false)
        // 0.005 degrees of latitude is about 0.56 km, inside the 2 km radius downloaded, so the
        // area counts as already downloaded; 0.5 degrees, about 56 km, does not.
        val s = OfflineMapManager.getStatus(ctx, lat + 0.005, lon)
        assertEquals(stored().size, s.tiles)
        assertEquals(stored().sumOf { it.length() }, s.bytes)
        assertTrue(s.alreadyDownloaded)
        assertTrue(s.online)
        assertFalse(s.unmetered)
        assertEquals(2.0, s.radiusKm, 0.0)
        assertEquals(r.bytesPlanned, s.stampBytesPlanned)
        assertFalse(OfflineMapManager.getStatus(ctx, lat + 0.5, lon).alreadyDownloaded)
        server.maps.ignoreRange = true
        around()
        // With null coordinates no distance can be computed, so distanceKm comes back as -1.
        val failed = OfflineMapManager.getStatus(ctx, null, null)
        // The earlier successful run left no failures, so the one ignored-Range run gives a count
        // of exactly 1.
        assertEquals(1, failed.networkFailures)
        assertTrue(failed.networkError.contains("HTTP 200"))
        assertEquals(-1.0, failed.distanceKm, 0.0)
    }

    @Test fun storedTileReachesThePage() {
        around()
        val a = open()
        val client = shadowOf(a.webView).webViewClient
        // Builds a plain GET request for the WebViewClient so it decides as it would for a page
        // load.
        fun ask(path: String) = client.shouldInterceptRequest(a.webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(server.origin() + path)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        val x = lonToTileX(lon, 12)
        val y = latToTileY(lat, 12)
        val hit = ask("/__hbx-app/mapa/12/$x/$y.pbf")!!
        assertEquals(200, hit.statusCode)
        assertEquals("application/x-protobuf", hit.mimeType)
        // The body is the plain tile text even though the stored file is gzipped.
        assertEquals("t12/$x/$y", String(hit.data.readBytes()))
        val miss = ask("/__hbx-app/mapa/12/0/0.pbf")!!
        // A missing tile gets an empty 404 response, not null, so the WebView does not fetch it
        // from the network.
        assertEquals(404, miss.statusCode)
        assertEquals(0, miss.data.readBytes().size)
        // Paths outside /__hbx-app/mapa return null and are left to the WebView.
        assertNull(ask("/hoje"))
    }

    @Test fun pageRequestsRefused() {
        val b = open().nativeBridge
        val ponto = """{"lat":$lat,"lon":$lon}"""
        // Missing coordinates are refused before the network is checked.
        assertEquals("semCoordenada", b.baixarMapaAoRedor("{}"))
        rede(false, false)
        assertEquals("semRede", b.baixarMapaAoRedor(ponto))
        rede(true, false)
        assertEquals("precisaWifi", b.baixarMapaAoRedor(ponto))
        // running is process-wide; setting it makes any download look already in progress, and it
        // is cleared again before the test ends.
        OfflineMapManager.running.set(true)
        assertEquals("jaBaixando", b.baixarMapaCaixa("{}"))
        OfflineMapManager.running.set(false)
        assertTrue(JSONObject(b.statusMapa(ponto)).getBoolean("online"))
        // None of the refused requests reached the map routes on the server.
        assertTrue(server.received.none { it.path.startsWith("/mapa/") })
    }

    @Test fun badHeadersEndInMapDownloadException() {
        val good = server.maps.pmtiles
        for ((at, value) in listOf(0 to 'X'.code, 7 to 2, 97 to 3, 98 to 4)) {
            // Each case writes one value at one offset into a copy of the served archive, so every
            // other byte stays valid.
            server.maps.pmtiles = good.copyOf().also { it[at] = value.toByte() }
            val e = runCatching { TileReader(PmtilesRangeReader()).readHeader() }.exceptionOrNull()
            assertTrue("$at: $e", e is MapDownloadException)
        }
    }
}
