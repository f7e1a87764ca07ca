/*
 * Turns a map area into byte ranges of tiles stored in a remote PMTiles v3 archive. readHeader
 * fetches the first 16 KiB once, checks the magic text, version and compressions, and parses the
 * root directory. getCatalog converts each tile of the box to its Hilbert tile id and looks it up
 * with find. find descends into leaf directories on demand and caches them by offset. directory
 * reads the compression from header, so header must be set before any directory is parsed.
 */
package br.com.alvolio.entrega

import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.zip.GZIPInputStream

/** Lê o catálogo de um PMTiles v3 remoto: cabeçalho, diretório raiz e diretórios-folha. */
class TileReader(private val source: PmtilesRangeReader) {
    /**
     * Cached header; once set, readHeader returns it without another request.
     */
    private var header: TileHeader? = null
    private var root: List<TileEntry> = emptyList()
    /**
     * Parsed leaf directories keyed by their offset in the leaf section, so each one is fetched
     * only once.
     */
    private val leaves = HashMap<Long, List<TileEntry>>()

    // The header and the root directory lie within the first 16 KiB, so one request fetches both.
    @Synchronized
    @Throws(IOException::class)
    fun readHeader(): TileHeader {
        header?.let { return it }
        // readRange takes the length first, then the offset.
        val b = source.readRange(16384, 0)
        // The fixed v3 header is 127 bytes, and its first seven bytes hold the magic text.
        if (b.size < 127 || String(b, 0, 7, Charsets.US_ASCII) != "PMTiles") {
            throw MapDownloadException("O arquivo do mapa não é um PMTiles.", null)
        }
        fun u8(i: Int) = b[i].toInt() and 0xFF
        fun l(i: Int) = HbxTrackingHelper.readLongLe(b, i)
        // Bounds are stored as integer degrees times 10^7; for example, -235505200 becomes
        // -23.55052.
        fun deg(i: Int) = HbxTrackingHelper.readIntLe(b, i) / 1e7
        if (u8(7) != 3) throw MapDownloadException("PMTiles versão ${u8(7)}; só sei ler a versão 3.", null)
        // Arguments follow the v3 header order: root, metadata, leaf and data offsets and lengths;
        // tile counts; clustered flag; both compressions; tile type; min and max zoom; bounds;
        // center zoom and center.
        val h = TileHeader(
            3, l(8), l(16), l(24), l(32), l(40), l(48), l(56), l(64), l(72), l(80), l(88), u8(96) == 1,
            u8(97), u8(98), u8(99), u8(100), u8(101), deg(102), deg(106), deg(110), deg(114), u8(118), deg(119), deg(123),
        )
        // Directories must be plain or gzip; tiles are stored as they come, so only plain or gzip tiles are usable.
        if (h.internalCompression !in 1..2 || h.tileCompression > 2) {
            throw MapDownloadException(
                "Compressão não suportada no mapa (diretórios ${h.internalCompression}, tiles ${h.tileCompression}).", null,
            )
        }
        header = h
        // When the root directory ends inside the bytes already read, it is cut from them;
        // otherwise it costs a second request.
        root = directory(
            if (h.rootOffset + h.rootSize <= b.size) b.copyOfRange(h.rootOffset.toInt(), (h.rootOffset + h.rootSize).toInt())
            else source.readRange(h.rootSize.toInt(), h.rootOffset),
        )
        return h
    }

    // Every stored tile of the box at zooms minZoom..maxZoom, with x and y walked as downloadBox walks them.
    @Throws(IOException::class)
    fun getCatalog(box: BoundingBox, minZoom: Int, maxZoom: Int): List<TileBand> {
        val h = readHeader()
        val found = ArrayList<TileTarget>()
        for (z in minZoom..maxZoom) {
            val (xs, ys) = OfflineMapManager.tileRange(box, z)
            for (x in xs) {
                for (y in ys) {
                    // Tiles with no entry are left out of the catalog.
                    val e = find(HbxTrackingHelper.tileToHilbertId(z, x, y), h) ?: continue
                    // Entry offsets are relative to the tile data section, so dataOffset is added
                    // to get the file position.
                    found.add(TileTarget(h.dataOffset + e.offset, e.size.toInt(), z, x, y))
                }
            }
        }
        return OfflineMapManager.groupIntoBands(found)
    }

    // Last entry with tileId <= id; a run > 0 covers run ids, a run of 0 points to a leaf directory.
    private fun find(id: Long, h: TileHeader): TileEntry? {
        var dir = root
        // Allows at most four levels, the root plus three levels of leaves; a deeper path yields
        // null.
        repeat(4) {
            var lo = 0
            var hi = dir.size - 1
            var e: TileEntry? = null
            while (lo <= hi) {
                val mid = (lo + hi) ushr 1
                // The binary search keeps the last entry whose tileId is less than or equal to id.
                if (dir[mid].tileId <= id) { e = dir[mid]; lo = mid + 1 } else hi = mid - 1
            }
            val entry = e ?: return null
            // For example, an entry with tileId 100 and run 5 covers ids 100–104; id 105 is a
            // miss.
            if (entry.run > 0) return if (id < entry.tileId + entry.run) entry else null
            // Leaf entry offsets are relative to the leaf section.
            dir = leaves.getOrPut(entry.offset) { directory(source.readRange(entry.size.toInt(), h.leafOffset + entry.offset)) }
        }
        return null
    }

    /**
     * Decodes a directory as an entry count followed by column arrays of unsigned varints: id
     * deltas, run lengths, byte lengths, then offsets.
     */
    private fun directory(raw: ByteArray): List<TileEntry> {
        // Needs header to be set already, so it is only called after header is assigned.
        val b = if (header!!.internalCompression == 2) GZIPInputStream(ByteArrayInputStream(raw)).use { it.readBytes() } else raw
        var p = 0
        fun varint(): Long {
            var v = 0L
            var shift = 0
            while (true) {
                // Running past the end, or reading more than ten varint bytes, aborts with a
                // truncation error.
                if (p >= b.size || shift > 63) throw MapDownloadException("Diretório do mapa veio truncado.", null)
                val c = b[p++].toInt() and 0xFF
                v = v or ((c and 0x7F).toLong() shl shift)
                // Each byte adds its low seven bits at the next shift; for example, bytes 0xAC
                // 0x02 give 44 + (2 shl 7) = 300.
                if (c < 0x80) return v
                shift += 7
            }
        }
        val n = varint().toInt()
        var last = 0L
        // Ids are stored as deltas; for example, 5, 3, 1 decode to ids 5, 8, 9.
        val ids = LongArray(n) { last += varint(); last }
        val runs = LongArray(n) { varint() }
        val lengths = LongArray(n) { varint() }
        val offsets = LongArray(n)
        for (i in 0 until n) {
            val v = varint()
            // An offset of 0 after the first entry means the entry follows the previous one
            // directly; other values are stored plus one. For example, a previous offset of 1000
            // with length 200 gives 1200.
            offsets[i] = if (v == 0L && i > 0) offsets[i - 1] + lengths[i - 1] else v - 1
        }
        return List(n) { TileEntry(ids[it], offsets[it], lengths[it], runs[it]) }
    }
}
