/*
 * Downloads vector map tiles from a remote PMTiles archive into app storage and serves them back
 * to a WebView. downloadAround and downloadBox check which tiles are already on disk. They then
 * ask a TileReader catalog for the rest through planCircle or planBox. groupIntoBands merges tiles
 * that sit close together in the archive into byte ranges, and downloadBands fetches those ranges
 * on a small thread pool. The shared counters, error texts and mapVersion are reset per download
 * and read back by getStatus, which recounts the stored tiles only when mapVersion changes.
 * startForPage lets one page job hold the running flag at a time, and pageTile answers the page's
 * tile requests from the files on disk.
 */
package br.com.alvolio.entrega

import android.content.Context
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.GZIPInputStream
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sinh

object OfflineMapManager {
    private const val MAP_URL =
        "https://mapa.example/brasil-20260804.pmtiles"
    /**
     * Key=value text file in the map root, written by writeStamp and parsed by readStamp. Its
     * identidade line decides whether the stored tiles belong to the current archive.
     */
    private const val STAMP_FILE = "guardado.txt"

    // The file the reader fetches names the map (PmtilesRangeReader.mapUrl).
    val mapFileName: String get() = PmtilesRangeReader.mapUrl().substringAfterLast('/')

    /**
     * Claimed by startForPage with compareAndSet and released when the job ends or is refused, so
     * a second start sees it set.
     */
    val running = AtomicBoolean(false)

    /**
     * Cleared by resetCounters at the start of each download and read after downloadBands to pick
     * the result status, where disk failures win over network ones.
     */
    @Volatile var networkFailures = 0
    @Volatile var diskFailures = 0
    @Volatile var networkError = ""
    @Volatile var diskError = ""

    /**
     * Before any band is fetched, this holds the bytes of the planned area that are already stored
     * (planned minus missing). bytesPlanned holds the total.
     */
    val bytesCached = AtomicLong(0L)
    val bytesPlanned = AtomicLong(0L)
    /**
     * Bumped by every successful tile rename in writeTile and whenever old tiles are wiped.
     * getStatus compares it with cachedStats to decide whether to rescan the tiles folder.
     */
    val mapVersion = AtomicLong(0L)

    // Contagem de tiles guardada por pasta e versão do mapa
    @Volatile var cachedStats: Triple<String, Long, SavedStats>? = null

    @Volatile var reader: TileReader? = null

    @Volatile var lastCheckedAt = 0L

    /**
     * Holds the page job's FutureTask while it runs; the task clears it in its finally block.
     */
    val activeWork = AtomicReference<Any?>(null)

    // Junta os tiles vizinhos no arquivo em faixas de até 8 MiB,
    // tolerando buracos de até 64 KiB entre eles.
    fun groupIntoBands(list: ArrayList<TileTarget>): List<TileBand> {
        if (list.isEmpty()) {
            return emptyList()
        }
        // Sorting by offset puts tiles that are neighbours in the archive next to each other. The
        // z, x, y tie-breaks keep the order fixed when offsets are equal.
        val sorted = list.sortedWith(
            compareBy<TileTarget>({ it.offset }, { it.tileZ }, { it.tileX }, { it.tileY }),
        )
        val bands = ArrayList<TileBand>()
        var start = sorted[0].offset
        var end = sorted[0].offset + sorted[0].size
        var group = ArrayList<TileTarget>()
        group.add(sorted[0])

        // Each tile's offset is stored relative to the band start. The band length stays within
        // Int because a band spans at most 8 MiB, unless a single tile is larger on its own.
        fun flush() {
            val bandStart = start
            bands.add(
                TileBand(
                    bandStart,
                    (end - bandStart).toInt(),
                    group.map { tile ->
                        BandTile(
                            tile.tileZ,
                            tile.tileX,
                            tile.tileY,
                            (tile.offset - bandStart).toInt(),
                            tile.size,
                        )
                    },
                ),
            )
        }

        for (index in 1 until sorted.size) {
            val tile = sorted[index]
            // Taking the max keeps end from moving backwards when a tile overlaps or sits inside
            // the current range. In that case the gap below is negative and the tile always joins.
            val max = maxOf(end, tile.offset + tile.size)
            // Example: a band at 1000..5000 and a tile at 60000 of size 2000 give a gap of 55000 ≤
            // 65536 and a span of 61000, so the tile joins and end becomes 62000. A tile at 200000
            // would leave a 138000 gap, so the band is flushed and a new one starts.
            if (tile.offset - end <= 65536L && max - start <= 8388608L) {
                group.add(tile)
                end = max
            } else {
                flush()
                start = tile.offset
                end = start + tile.size
                group = ArrayList()
                group.add(tile)
            }
        }
        // The last group is never empty, because the list had at least one tile.
        flush()
        return bands
    }

    fun tileFile(raiz: File, zoom: Int, x: Int, y: Int, gzip: Boolean): File {
        // Example: zoom 14, x 6000, y 9000 with gzip gives tiles/14/6000/9000.pbf.gz under the
        // root.
        return File(File(raiz, "tiles"), "$zoom/$x/$y" + (if (gzip) ".pbf.gz" else ".pbf"))
    }

    fun downloadBands(
        source: PmtilesRangeReader,
        bands: List<TileBand>,
        root: File,
        gzip: Boolean,
        tilesDone: AtomicInteger,
        bytesDone: AtomicLong,
        onProgress: (Long, Long) -> Unit,
    ) {
        if (bands.isEmpty()) return
        val cancelled = AtomicBoolean(false)
        // Up to five bands download at once. The threads are daemons, so the pool cannot keep the
        // process alive.
        val pool = Executors.newFixedThreadPool(
            5,
            ThreadFactory { runnable -> Thread(runnable).apply { isDaemon = true } },
        )
        try {
            // invokeAll blocks until every band task has finished, so the caller can read
            // tilesDone and bytesDone right after.
            pool.invokeAll(
                bands.map { band ->
                    TileWriteTask(cancelled, source, band, root, gzip, tilesDone, bytesDone, onProgress)
                },
            )
        } catch (e: InterruptedException) {
            // The flag is shared with every TileWriteTask. The interrupt status is then restored
            // for the caller.
            cancelled.set(true)
            Thread.currentThread().interrupt()
        } finally {
            // Releases the pool threads. After an interrupt, it also interrupts any task still
            // running.
            pool.shutdownNow()
        }
    }

    // The tile columns and rows that cover the box at this zoom (TileReader.getCatalog).
    fun tileRange(box: BoundingBox, zoom: Int): Pair<IntRange, IntRange> {
        // The north edge (latMax) gives the smaller row number, so min and max put each range in
        // ascending order.
        val x1 = HbxTrackingHelper.lonToTileX(box.lonMin, zoom)
        val x2 = HbxTrackingHelper.lonToTileX(box.lonMax, zoom)
        val y1 = HbxTrackingHelper.latToTileY(box.latMax, zoom)
        val y2 = HbxTrackingHelper.latToTileY(box.latMin, zoom)
        return minOf(x1, x2)..maxOf(x1, x2) to minOf(y1, y2)..maxOf(y1, y2)
    }

    fun isValidBox(box: BoundingBox): Boolean {
        // Rejects NaN or infinite coordinates and empty or inverted boxes. A box whose lonMin is
        // greater than its lonMax is also refused.
        return box.latMin.isFinite() &&
            box.latMax.isFinite() &&
            box.lonMin.isFinite() &&
            box.lonMax.isFinite() &&
            box.latMin < box.latMax &&
            box.lonMin < box.lonMax
    }

    fun downloadAround(
        source: PmtilesRangeReader,
        root: File,
        identidade: String,
        lat: Double,
        lon: Double,
        radiusKm: Double,
        onProgress: (Long, Long) -> Unit,
    ): DownloadResult {
        // Example: 0.5 km becomes 2.0 and 500 km becomes 120.0.
        val raio = radiusKm.coerceIn(2.0, 120.0)
        // Counters are cleared first, so the result and getStatus reflect only this run.
        resetCounters()
        val stamp = readStamp(root)
        // A stamp from a different archive means the stored tiles must go, so tiles from two maps
        // never mix. A stamp with an empty identity keeps its tiles.
        if (stamp != null && stamp.identity.isNotEmpty() && stamp.identity != identidade) {
            val tiles = File(root, "tiles")
            if (tiles.exists() && !tiles.deleteRecursively()) {
                return diskFailure(
                    "Mapa novo ($identidade) chegou e n\u00e3o consegui apagar o antigo em ${tiles.path}.",
                )
            }
            // Invalidates cachedStats so the next getStatus recounts the now-empty folder.
            mapVersion.incrementAndGet()
        }
        val tileReader = TileReader(source)
        val plan = try {
            // The alreadyHave check reads the disk, so the plan's bands hold only tiles not yet
            // stored.
            planCircle(tileReader, lat, lon, raio) { zoom, x, y -> existingTile(root, zoom, x, y) != null }
        } catch (e: Throwable) {
            networkFailures++
            networkError = errorMessage(e)
            // Any throwable from planning counts as a network failure and returns before anything
            // is written.
            return DownloadResult(DownloadStatus.FALHA_REDE, 0, 0, 0, 0, networkFailures, 0, networkError, "")
        }
        // Compressão 2 no cabeçalho do PMTiles: tiles em gzip
        val gzip = try {
            tileReader.readHeader().tileCompression == 2
        } catch (e: Throwable) {
            networkFailures++
            networkError = errorMessage(e)
            return DownloadResult(DownloadStatus.FALHA_REDE, 0, 0, 0, 0, networkFailures, 0, networkError, "")
        }
        bytesPlanned.set(plan.bytesInCircle)
        // Example: 10 MB of tiles in the circle with 3 MB missing reports 7 MB already cached
        // before the first band.
        bytesCached.set(plan.bytesInCircle - plan.bytesMissing)
        onProgress(bytesCached.get(), bytesPlanned.get())
        val tilesDone = AtomicInteger(0)
        val bytesDone = AtomicLong(0L)
        downloadBands(source, plan.bands, root, gzip, tilesDone, bytesDone, onProgress)
        // The stamp is written even when some bands failed. A failure to write it counts as a disk
        // failure.
        val failure = runCatching {
            writeStamp(
                root,
                MapStamp(System.currentTimeMillis(), lat, lon, raio, plan.tilesInCircle, plan.bytesInCircle, identidade),
            )
        }.exceptionOrNull()
        if (failure != null) {
            diskFailures++
            diskError = errorMessage(failure)
        }
        val status = when {
            diskFailures > 0 -> DownloadStatus.FALHA_DISCO
            networkFailures > 0 -> DownloadStatus.FALHA_REDE
            else -> DownloadStatus.OK
        }
        return DownloadResult(
            status,
            tilesDone.get(),
            bytesDone.get(),
            bytesCached.get(),
            bytesPlanned.get(),
            networkFailures,
            diskFailures,
            networkError,
            diskError,
        )
    }

    fun downloadBox(
        source: PmtilesRangeReader,
        root: File,
        identidade: String,
        box: BoundingBox,
        minZoom: Int,
        maxZoom: Int,
        onProgress: (Long, Long) -> Unit,
    ): DownloadResult {
        resetCounters()
        if (!isValidBox(box)) {
            return DownloadResult(DownloadStatus.SEM_COORDENADA, 0, 0, 0, 0, 0, 0, "", "")
        }
        val from = minZoom.coerceIn(0, 14)
        // The end zoom is never below the start. Example: minZoom 16 with maxZoom 3 gives from 14
        // and to 14.
        val to = maxZoom.coerceIn(from, 14)
        var count = 0L
        for (zoom in from..to) {
            val x1 = HbxTrackingHelper.lonToTileX(box.lonMin, zoom)
            val x2 = HbxTrackingHelper.lonToTileX(box.lonMax, zoom)
            val y1 = HbxTrackingHelper.latToTileY(box.latMax, zoom)
            val y2 = HbxTrackingHelper.latToTileY(box.latMin, zoom)
            // Adds columns × rows for this zoom. Example: 3 columns and 4 rows add 12.
            count += (maxOf(x1, x2) - minOf(x1, x2) + 1).toLong() * (maxOf(y1, y2) - minOf(y1, y2) + 1)
            // Stops once the limit is passed, so deeper zooms are never counted.
            if (count > 6000L) break
        }
        if (count > 6000L) {
            return DownloadResult(DownloadStatus.GRANDE_DEMAIS, 0, 0, 0, 0, 0, 0, "", "")
        }
        val stamp = readStamp(root)
        if (stamp != null && stamp.identity.isNotEmpty() && stamp.identity != identidade) {
            val tiles = File(root, "tiles")
            if (tiles.exists() && !tiles.deleteRecursively()) {
                return diskFailure(
                    "Mapa novo ($identidade) chegou e n\u00e3o consegui apagar o antigo em ${tiles.path}.",
                )
            }
            // Unlike downloadAround, this path also removes the stamp and never writes a new one.
            // readStamp returns null afterwards.
            File(root, STAMP_FILE).delete()
            mapVersion.incrementAndGet()
        }
        // Each missing tile is packed into one Long key: zoom shifted by 60, x shifted by 30 and y
        // in the low bits. planBox rebuilds the same key to match catalog tiles.
        val missing = HashSet<Long>()
        var existingBytes = 0L
        for (zoom in from..to) {
            val n = 1 shl zoom
            val x1 = HbxTrackingHelper.lonToTileX(box.lonMin, zoom)
            val x2 = HbxTrackingHelper.lonToTileX(box.lonMax, zoom)
            val y1 = HbxTrackingHelper.latToTileY(box.latMax, zoom)
            val y2 = HbxTrackingHelper.latToTileY(box.latMin, zoom)
            for (x in minOf(x1, x2)..maxOf(x1, x2)) {
                for (y in minOf(y1, y2)..maxOf(y1, y2)) {
                    // Only tiles inside the zoom's grid of 2^zoom columns and rows are checked.
                    if (x >= 0 && x < n && y >= 0 && y < n) {
                        val file = existingTile(root, zoom, x, y)
                        if (file == null) {
                            missing.add((zoom.toLong() shl 60) or (x.toLong() shl 30) or y.toLong())
                        } else {
                            existingBytes += file.length()
                        }
                    }
                }
            }
        }
        // Everything is already on disk, so OK is returned without any network request.
        if (missing.isEmpty()) {
            bytesPlanned.set(existingBytes)
            bytesCached.set(existingBytes)
            onProgress(existingBytes, existingBytes)
            return DownloadResult(DownloadStatus.OK, 0, 0, existingBytes, existingBytes, 0, 0, "", "")
        }
        val tileReader = TileReader(source)
        val plan = try {
            // planBox counts every catalog tile in the box, but it queues only those whose key is
            // in missing.
            planBox(tileReader, box, from, to, missing)
        } catch (e: Throwable) {
            networkFailures++
            networkError = errorMessage(e)
            return DownloadResult(DownloadStatus.FALHA_REDE, 0, 0, 0, 0, networkFailures, 0, networkError, "")
        }
        val gzip = try {
            tileReader.readHeader().tileCompression == 2
        } catch (e: Throwable) {
            networkFailures++
            networkError = errorMessage(e)
            return DownloadResult(DownloadStatus.FALHA_REDE, 0, 0, 0, 0, networkFailures, 0, networkError, "")
        }
        // For a box, plan.bytesInCircle holds the total bytes of the box's catalog tiles.
        bytesPlanned.set(plan.bytesInCircle)
        bytesCached.set(plan.bytesInCircle - plan.bytesMissing)
        onProgress(bytesCached.get(), bytesPlanned.get())
        val tilesDone = AtomicInteger(0)
        val bytesDone = AtomicLong(0L)
        downloadBands(source, plan.bands, root, gzip, tilesDone, bytesDone, onProgress)
        val status = when {
            diskFailures > 0 -> DownloadStatus.FALHA_DISCO
            networkFailures > 0 -> DownloadStatus.FALHA_REDE
            else -> DownloadStatus.OK
        }
        return DownloadResult(
            status,
            tilesDone.get(),
            bytesDone.get(),
            bytesCached.get(),
            bytesPlanned.get(),
            networkFailures,
            diskFailures,
            networkError,
            diskError,
        )
    }

    @Throws(IOException::class)
    fun writeStamp(file: File, stamp: MapStamp) {
        // One key=value pair per line. readStamp splits each line at its first '='.
        val text = "atualizadoEm=${stamp.updatedAt}\nlat=${stamp.lat}\nlon=${stamp.lon}\nraioKm=${stamp.radiusKm}" +
            "\ntilesPlanejados=${stamp.tilesPlanned}\nbytesPlanejados=${stamp.bytesPlanned}" +
            "\nidentidade=${stamp.identity}\n"
        // mkdirs can fail when another thread created the folder first. Checking isDirectory again
        // treats that case as success.
        if (!file.isDirectory && !file.mkdirs() && !file.isDirectory) {
            throw IOException("N\u00e3o consegui criar ${file.path} pro carimbo do mapa.")
        }
        // Replaces the whole stamp file.
        File(file, STAMP_FILE).writeText(text)
    }

    fun getStatus(
        context: Context,
        lat: Double?,
        lon: Double?,
    ): MapStatus {
        val root = mapDir(context)
        val versão = mapVersion.get()
        val cached = cachedStats
        // The tile count and byte total are reused while the root path and mapVersion are
        // unchanged. Otherwise the folder is walked and the new result is cached.
        val cache = if (cached != null && cached.first == root.path && cached.second == versão) {
            cached.third
        } else {
            val tiles = File(root, "tiles")
            var count = 0
            var bytes = 0L
            if (tiles.isDirectory) {
                for (file in tiles.walkTopDown()) {
                    // .tmp files are writeTile's half-written temps and are left out of the count.
                    if (file.isFile && !file.name.endsWith(".tmp")) {
                        bytes += file.length()
                        count++
                    }
                }
            }
            SavedStats(count, bytes).also { cachedStats = Triple(root.path, versão, it) }
        }
        val s = readStamp(root)
        val rede = EntregaHelper.getNetworkState(context)
        // Distance is -1 when there is no stamp or position, or when updatedAt is not positive.
        val dist = if (s != null && lat != null && lon != null && s.updatedAt > 0L) {
            // Flat-earth estimate of about 111 km per degree, with longitude scaled by the cosine
            // of the stamp's latitude (floored at 0.05). Example: stamp at latitude 0 and a point
            // 0.1° north gives 11.1 km.
            val cos = cos(s.lat * Math.PI / 180.0)
            hypot((lon - s.lon) * 111.0 * (if (cos < 0.05) 0.05 else cos), (lat - s.lat) * 111.0)
        } else -1.0
        // True only when the position lies within the saved radius and some tile bytes are on
        // disk.
        val jáBaixado = dist >= 0.0 && cache.bytes > 0 && dist <= (s?.radiusKm ?: 0.0)
        return MapStatus(
            cache.tiles,
            cache.bytes,
            running.get(),
            bytesCached.get(),
            bytesPlanned.get(),
            s?.updatedAt ?: 0L,
            s?.lat ?: 0.0,
            s?.lon ?: 0.0,
            s?.radiusKm ?: 0.0,
            s?.bytesPlanned ?: 0L,
            jáBaixado,
            dist,
            rede.validated,
            rede.unmetered,
            networkFailures,
            diskFailures,
            networkError,
            diskError,
            s?.identity ?: "",
        )
    }

    fun diskFailure(message: String): DownloadResult {
        diskFailures++
        diskError = message
        // Records the failure and returns FALHA_DISCO with every byte and tile count at zero.
        return DownloadResult(DownloadStatus.FALHA_DISCO, 0, 0, 0, 0, 0, diskFailures, "", diskError)
    }

    // Grava num .tmp e renomeia, para nunca deixar um tile pela metade
    @Throws(IOException::class)
    fun writeTile(file: File, bytes: ByteArray) {
        val parent = file.parentFile ?: throw IOException("Tile sem pasta pai: ${file.path}")
        if (!parent.isDirectory && !parent.mkdirs() && !parent.isDirectory) {
            throw IOException(
                "N\u00e3o consegui criar a pasta ${parent.path}" +
                    " \u2014 ela j\u00e1 existe como ARQUIVO, ou o disco est\u00e1 cheio.",
            )
        }
        // The thread id in the temp name keeps two pool threads that write the same tile from
        // sharing one temp file.
        val temp = File(parent, "${file.name}.${Thread.currentThread().id}.tmp")
        temp.writeBytes(bytes)
        // A successful rename bumps mapVersion, so getStatus will recount. On failure, the temp
        // file is removed before throwing.
        if (temp.renameTo(file)) {
            mapVersion.incrementAndGet()
            return
        }
        temp.delete()
        throw IOException("N\u00e3o consegui renomear ${temp.name} para ${file.name} em ${parent.path}.")
    }

    // Latitude da borda norte da linha y de um zoom com n tiles por lado
    fun tileLat(y: Int, n: Int): Double {
        // Inverse Web Mercator: y 0 gives about 85.0511°, y equal to n/2 gives 0° and y equal to n
        // gives about -85.0511°.
        return atan(sinh((1.0 - y * 2.0 / n) * Math.PI)) * 180.0 / Math.PI
    }

    fun readStamp(file: File): MapStamp? {
        val stamp = File(file, STAMP_FILE)
        if (!stamp.isFile) return null
        // Any read error makes the whole stamp null.
        val map = runCatching {
            stamp.readLines().mapNotNull { line ->
                val index = line.indexOf('=')
                // Lines without '=' or starting with it are dropped. A repeated key keeps its last
                // value.
                if (index <= 0) null else line.substring(0, index) to line.substring(index + 1)
            }.toMap()
        }.getOrNull() ?: return null
        // A missing or unparseable atualizadoEm voids the stamp. Other fields fall back to zero or
        // empty.
        val updatedAt = map["atualizadoEm"]?.toLongOrNull() ?: return null
        return MapStamp(
            updatedAt,
            map["lat"]?.toDoubleOrNull() ?: 0.0,
            map["lon"]?.toDoubleOrNull() ?: 0.0,
            map["raioKm"]?.toDoubleOrNull() ?: 0.0,
            map["tilesPlanejados"]?.toIntOrNull() ?: 0,
            map["bytesPlanejados"]?.toLongOrNull() ?: 0L,
            map["identidade"] ?: "",
        )
    }

    fun errorMessage(e: Throwable): String {
        // Falls back to the class name when there is no message, and keeps at most 160 characters.
        return (e.message ?: e.javaClass.simpleName).take(160)
    }

    @Throws(IOException::class)
    fun planCircle(
        tileReader: TileReader,
        lat: Double,
        lon: Double,
        radiusKm: Double,
        alreadyHave: (Int, Int, Int) -> Boolean,
    ): DownloadPlan {
        // Turns the radius into degrees at about 111 km per degree and clamps latitude to the Web
        // Mercator limit.
        val latDelta = radiusKm / 111.0
        val minLat = (lat - latDelta).coerceIn(-85.0511287798066, 85.0511287798066)
        val maxLat = (lat + latDelta).coerceIn(-85.0511287798066, 85.0511287798066)
        val latRad = Math.PI * lat / 180.0
        val cos = cos(latRad)
        // Longitude degrees shrink with cos(latitude). The floor of 0.05 caps the widening at 20×.
        // Example: at latitude 60 (cos 0.5), a radius of 11.1 km gives 0.1° of latitude and 0.2°
        // of longitude.
        val lonDelta = radiusKm / ((if (cos < 0.05) 0.05 else cos) * 111.0)
        val minLon = (lon - lonDelta).coerceIn(-180.0, 180.0)
        val maxLon = (lon + lonDelta).coerceIn(-180.0, 180.0)
        // Zooms 8 through 14 are always requested for a circle.
        val bands = tileReader.getCatalog(BoundingBox(minLon, minLat, maxLon, maxLat), 8, 14)
        val pending = ArrayList<TileTarget>()
        var bytes = 0L
        var tiles = 0
        var missingBytes = 0L
        for (band in bands) {
            for (tile in band.tiles) {
                val n = 1 shl tile.tileZ
                val x = tile.tileX
                val scale = n.toDouble()
                val y = tile.tileY
                val top = tileLat(y, n)
                // Ponto do tile mais perto do centro
                val nearestLat = lat.coerceIn(tileLat(y + 1, n), top)
                val nearestLon = lon.coerceIn(x / scale * 360.0 - 180.0, (x + 1) / scale * 360.0 - 180.0)
                val dy = (nearestLat - lat) * 111.0
                val dx = (nearestLon - lon) * 111.0
                var cosLat = cos(latRad)
                if (cosLat < 0.05) {
                    cosLat = 0.05
                }
                // A tile counts when its nearest point is within the radius, so tiles that only
                // touch the circle's edge are included.
                if (hypot(dx * cosLat, dy) <= radiusKm) {
                    tiles++
                    bytes += tile.size.toLong()
                    if (!alreadyHave(tile.tileZ, x, y)) {
                        missingBytes += tile.size.toLong()
                        // The tile's absolute archive offset is its band's offset plus its offset
                        // within the band.
                        pending.add(TileTarget(band.offset + tile.relativeOffset, tile.size, tile.tileZ, tile.tileX, tile.tileY))
                    }
                }
            }
        }
        val missingTiles = pending.size
        return DownloadPlan(tiles, bytes, missingTiles, missingBytes, groupIntoBands(pending))
    }

    @Throws(IOException::class)
    fun planBox(
        tileReader: TileReader,
        box: BoundingBox,
        minZoom: Int,
        maxZoom: Int,
        missing: HashSet<Long>,
    ): DownloadPlan {
        val pending = ArrayList<TileTarget>()
        var tiles = 0
        var bytes = 0L
        var missingBytes = 0L
        for (band in tileReader.getCatalog(box, minZoom, maxZoom)) {
            for (tile in band.tiles) {
                tiles++
                bytes += tile.size.toLong()
                // Same key packing as downloadBox uses when it builds missing.
                if (missing.contains((tile.tileZ.toLong() shl 60) or (tile.tileX.toLong() shl 30) or tile.tileY.toLong())) {
                    missingBytes += tile.size.toLong()
                    pending.add(TileTarget(tile.relativeOffset + band.offset, tile.size, tile.tileZ, tile.tileX, tile.tileY))
                }
            }
        }
        val missingTiles = pending.size
        return DownloadPlan(tiles, bytes, missingTiles, missingBytes, groupIntoBands(pending))
    }

    fun mapDir(context: Context): File {
        return File(context.filesDir, "mapa")
    }

    fun tileResponse(bytes: ByteArray): WebResourceResponse {
        // The response may be cached for one week (604800 seconds).
        return WebResourceResponse(
            "application/x-protobuf",
            null,
            200,
            "OK",
            mapOf("Cache-Control" to "max-age=604800"),
            ByteArrayInputStream(bytes),
        )
    }

    // The page's map work runs one at a time on the map bridge thread.
    private val worker by lazy { ExecutorSupplier.EXECUTOR_FACTORY() as ExecutorService }

    /**
     * Starts a download for the page: refused with JA_BAIXANDO while one runs, SEM_REDE without a
     * validated network, PRECISA_WIFI on a metered one unless the page allows mobile data. Returns
     * the refusal, or null when the job went to the worker; the job's result goes to [done].
     */
    fun startForPage(context: Context, allowMobileData: Boolean, job: () -> DownloadResult, done: (DownloadResult) -> Unit): DownloadStatus? {
        // The flag is claimed before the network checks, so two concurrent calls cannot both pass.
        // Each refusal releases it again.
        if (!running.compareAndSet(false, true)) return DownloadStatus.JA_BAIXANDO
        val rede = EntregaHelper.getNetworkState(context)
        val refused = if (!rede.validated) DownloadStatus.SEM_REDE else if (!rede.unmetered && !allowMobileData) DownloadStatus.PRECISA_WIFI else null
        if (refused != null) {
            running.set(false)
            return refused
        }
        // The FutureTask keeps a failing job's exception off the worker thread.
        val task = FutureTask {
            try {
                done(job())
            } finally {
                // Runs even when job or done throws, so the next start is never blocked by a
                // failed job.
                activeWork.set(null)
                running.set(false)
            }
        }
        // Set before execute, so the task's own finally, which clears it, always runs after this
        // write.
        activeWork.set(task)
        worker.execute(task)
        return null
    }

    // Compiled once: pageTile sees every request the WebView makes.
    private val pageTilePath = Regex("/__hbx-app/mapa/(\\d{1,2})/(\\d{1,7})/(\\d{1,7})\\.pbf")

    // Answers the page's request for /__hbx-app/mapa/z/x/y.pbf from mapa/tiles (plain MVT bytes);
    // null for any other path.
    fun pageTile(context: Context, path: String?): WebResourceResponse? {
        // A null path or one that does not match returns null, and the WebView handles the request
        // itself. z has at most 2 digits, while x and y have at most 7.
        val m = pageTilePath.matchEntire(path ?: return null) ?: return null
        val (z, x, y) = m.destructured
        val falta = try {
            val file = existingTile(mapDir(context), z.toInt(), x.toInt(), y.toInt())
                ?: throw ReasonFailure(TileLookupResult.SEM_TILE_NO_ARQUIVO)
            val bytes = try {
                // Gzipped tiles are decompressed here, so the page always receives plain bytes.
                if (file.name.endsWith(".gz")) GZIPInputStream(file.inputStream()).use { it.readBytes() } else file.readBytes()
            } catch (e: IOException) {
                throw ReasonFailure(TileLookupResult.NAO_DEU_AGORA)
            }
            return tileResponse(bytes)
        } catch (e: ReasonFailure) {
            // No stored tile gives 404. A read error gives 503. Both are no-store so the page can
            // ask again later.
            if (e.porque == TileLookupResult.SEM_TILE_NO_ARQUIVO) MissingResponse("Not Found", 404, "no-store")
            else MissingResponse("Service Unavailable", 503, "no-store")
        }
        // Error responses carry an empty body.
        return WebResourceResponse(
            "application/x-protobuf", null, falta.status, falta.phrase,
            mapOf("Cache-Control" to falta.cacheControl), ByteArrayInputStream(ByteArray(0)),
        )
    }

    fun existingTile(root: File, zoom: Int, x: Int, y: Int): File? {
        val gzipped = tileFile(root, zoom, x, y, true)
        // The .gz file is preferred. A zero-length file counts as missing in both forms, so an
        // empty leftover is fetched again.
        if (gzipped.isFile && gzipped.length() > 0L) {
            return gzipped
        }
        val plain = tileFile(root, zoom, x, y, false)
        if (plain.isFile && plain.length() > 0L) {
            return plain
        }
        return null
    }

    /**
     * mapVersion and cachedStats are left untouched, so stored-tile counts survive a reset.
     */
    fun resetCounters() {
        networkFailures = 0
        diskFailures = 0
        networkError = ""
        diskError = ""
        bytesCached.set(0L)
        bytesPlanned.set(0L)
    }
}
