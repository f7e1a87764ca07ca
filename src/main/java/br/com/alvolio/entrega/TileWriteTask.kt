/*
 * Reads one band's bytes from the PMTiles source in up to two attempts, slices each tile out by
 * its relative offset and writes it under root through OfflineMapManager. Tasks share the
 * cancelled flag and the written counters with their siblings. Network and short-band errors are
 * only recorded, while a disk error sets cancelled, so every task that checks it stops. Each run
 * that passes the first cancel check ends by reporting cached against planned bytes.
 */
package br.com.alvolio.entrega

import java.io.File
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Writes one contiguous band of tiles. It fetches the band in at most two attempts, cuts each tile
 * out of the fetched bytes and saves it under root.
 */
class TileWriteTask(
    val cancelled: AtomicBoolean,
    val source: PmtilesRangeReader,
    val range: TileBand,
    val root: File,
    val gzip: Boolean,
    val written: AtomicInteger,
    val writtenBytes: AtomicLong,
    val callback: (Long, Long) -> Unit,
) : Callable<Unit> {

    override fun call() {
        // A task cancelled before it starts returns without calling callback.
        if (cancelled.get()) return
        // firstNotNullOfOrNull stops at the first attempt that returns bytes, so a successful
        // first read skips the second attempt.
        val rawBytes: ByteArray? = (1..2).firstNotNullOfOrNull { attempt ->
            if (cancelled.get()) return@firstNotNullOfOrNull null
            runCatching {
                val offset = range.offset
                val data = source.readRange(range.size, offset)
                // A short read is treated like an exception and retried.
                if (data.size != range.size) throw IOException("Pedi ${range.size} bytes no offset $offset e vieram ${data.size}.")
                data
            }.getOrElse { error ->
                if (attempt == 2) {
                    // Falha de rede só é registrada; a captura não é cancelada.
                    synchronized(OfflineMapManager) {
                        // Both fields change under the OfflineMapManager lock, so a count and its
                        // message are updated together.
                        OfflineMapManager.networkFailures++
                        OfflineMapManager.networkError = OfflineMapManager.errorMessage(error)
                    }
                }
                null
            }
        }
        rawBytes?.let { data ->
            for (tile in range.tiles) {
                if (cancelled.get()) break
                val start = tile.relativeOffset
                val end = start.toLong() + tile.size
                // end is a Long, so start plus size cannot overflow before the bounds check. For
                // example, a 1000-byte band holding a tile at 900 with size 200 gives end 1100 and
                // stops the band.
                if (start < 0 || end > data.size) {
                    synchronized(OfflineMapManager) {
                        OfflineMapManager.networkFailures++
                        OfflineMapManager.networkError = "Faixa em ${range.offset} veio curta pro tile ${tile.tileZ}/${tile.tileX}/${tile.tileY}."
                    }
                    // The rest of this band is skipped, but cancelled stays unset, so other bands
                    // keep going.
                    break
                }
                val bytes =
                    data.copyOfRange(start, end.toInt())
                val failure = runCatching {
                    OfflineMapManager.writeTile(OfflineMapManager.tileFile(root, tile.tileZ, tile.tileX, tile.tileY, gzip), bytes)
                }.exceptionOrNull()
                if (failure != null) {
                    synchronized(OfflineMapManager) {
                        OfflineMapManager.diskFailures++
                        OfflineMapManager.diskError = OfflineMapManager.errorMessage(failure)
                    }
                    // Falha de disco cancela a captura inteira.
                    cancelled.set(true)
                    break
                }
                // Counters advance only after a successful write; bytesCached lives on
                // OfflineMapManager and is shared by every task.
                written.incrementAndGet()
                writtenBytes.addAndGet(tile.size.toLong())
                OfflineMapManager.bytesCached.addAndGet(tile.size.toLong())
            }
        }
        // Reported even when the read failed or the loop broke early, so progress updates after
        // each band.
        callback(OfflineMapManager.bytesCached.get(), OfflineMapManager.bytesPlanned.get())
    }
}
