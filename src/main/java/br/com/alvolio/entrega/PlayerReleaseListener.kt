package br.com.alvolio.entrega

import android.media.MediaPlayer

/**
 * Releases each finished player, so every completed sound frees its resources.
 */
class PlayerReleaseListener(val activity: ChegadaActivity) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) {
        try {
            player.release()
        } catch (e: Throwable) {
            // Release failures end as a failed Result instead of propagating.
            Result.failure<Unit>(e)
        }
    }
}
