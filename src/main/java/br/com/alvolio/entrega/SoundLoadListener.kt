/*
 * Reacts to SoundPool load results. A failed load removes the sound id from the owner's maps. A
 * success marks the id loaded, then plays a pending request only if it is recent and allowed.
 */
package br.com.alvolio.entrega

import android.media.SoundPool
import android.os.SystemClock

class SoundLoadListener(
    val owner: SoundManager,
) : SoundPool.OnLoadCompleteListener {
    override fun onLoadComplete(
        pool: SoundPool,
        id: Int,
        status: Int,
    ) {
        val candidate = owner.pending.remove(id)
        val key = owner.soundIds.entries.firstOrNull { it.value == id }?.key
        if (status != 0) {
            if (key != null) owner.soundIds.remove(key)
            owner.loadedIds.remove(id)
            return
        }
        owner.loadedIds.add(id)
        if (candidate == null || key == null) return
        // Requests older than 500 ms stay loaded but are not played, so late sounds stay silent.
        if (SystemClock.elapsedRealtime() - candidate.requestedAt > 500L) return
        val kind = candidate.key
        if (!candidate.preview && !EntregaHelper.isNotificationEnabled(owner.context, kind)) return
        if (owner.isInCall() || owner.isSilenced()) return
        val spec = SoundManager.specs[kind] ?: return
        pool.play(id, spec.volume, spec.volume, 1, 0, 1f)
    }
}
