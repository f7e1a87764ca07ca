/*
 * Plays short notice tones through one SoundPool per application context. tocar starts loading a
 * kind's sample on its first request and parks the request in pending under the pool's sample id.
 * Once the sample is loaded, later requests play at once, subject to the kind's toggle, an active
 * call and the ringer or do-not-disturb state. The pool's load listener is given this manager, so
 * pending, soundIds and loadedIds are the state it shares with tocar. These maps are concurrent
 * because loads finish on the pool's callback while requests arrive from callers.
 */
package br.com.alvolio.entrega

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's tones, one per kind in [specs], loaded on first request into a SoundPool; a request
 * plays once its sample is loaded (SoundLoadListener) unless the kind is off or the device silenced.
 */
class SoundManager(val context: Context) {
    /**
     * Requests still waiting for their sample, keyed by the pool's sample id. A second request
     * before the load ends replaces the first, so only the latest one waits.
     */
    val pending: MutableMap<Int, PendingEffect> = ConcurrentHashMap()
    /**
     * Sample id per kind, stored as soon as loading starts, so repeated requests during a load do
     * not load the sample again.
     */
    val soundIds: MutableMap<String, Int> = ConcurrentHashMap()
    /**
     * Ids whose load has finished; tocar plays directly only for these.
     */
    val loadedIds: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    /**
     * At most two tones sound at once; the listener is attached after the pool is built and
     * receives this manager.
     */
    val pool: SoundPool = SoundPool.Builder()
        .setMaxStreams(2)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        ).build()
        .also { it.setOnLoadCompleteListener(SoundLoadListener(this)) }

    /** Plays the tone of [kind]; a [preview] plays even when that kind is turned off. */
    fun tocar(kind: String, preview: Boolean) {
        // Kinds missing from specs are ignored.
        val spec = specs[kind] ?: return
        // The request time comes from elapsedRealtime, which does not jump when the wall clock is
        // changed.
        val effect = PendingEffect(kind, preview, SystemClock.elapsedRealtime())
        val id = soundIds[kind]
        // First request for this kind: start the load and record both the id and the request
        // before the load can finish.
        if (id == null) {
            val newId = pool.load(context, spec.resId, 1)
            soundIds[kind] = newId
            pending[newId] = effect
        } else if (id !in loadedIds) {
            pending[id] = effect
        } else if ((preview || EntregaHelper.isNotificationEnabled(context, kind)) && !isInCall() && !isSilenced()) {
            // Both channels use the kind's volume, with priority 1, no loop (0) and normal rate
            // (1f).
            pool.play(id, spec.volume, spec.volume, 1, 0, 1f)
        }
    }

    /** True while a call is on, when a tone would cut into it. */
    fun isInCall(): Boolean {
        val mode = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
    }

    /** True when the ringer is silent or vibrate, or do-not-disturb holds notices back. */
    fun isSilenced(): Boolean {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // INTERRUPTION_FILTER_ALL is 1, and the stricter filters (priority, none, alarms) have
        // higher values, so anything above ALL means do-not-disturb is on. UNKNOWN (0) does not
        // count.
        return audio.ringerMode != AudioManager.RINGER_MODE_NORMAL ||
            nm.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL
    }

    companion object {
        /**
         * Keys are the only kinds tocar accepts; each entry gives the sample resource and its
         * playback volume.
         */
        @JvmStatic
        val specs: Map<String, Som> = mapOf(
            "recado" to Som(R.raw.som_recado, 0.8f, false, "som_recado"),
            "urgente" to Som(R.raw.som_urgente, 1f, false, "som_urgente"),
            "alarme" to Som(R.raw.som_alarme, 1f, false, "som_alarme"),
            "leiloes_aviso" to Som(R.raw.som_leilao, 0.8f, false, "som_leilao"),
        )

        /**
         * The manager last built by get, tied to one application context.
         */
        @Volatile private var shared: SoundManager? = null

        /**
         * Reuses the shared manager only when it was built for the same application context;
         * otherwise it builds one under the lock and replaces the stored one.
         */
        @JvmStatic
        fun get(context: Context): SoundManager =
            shared?.takeIf { it.context === context.applicationContext }
                ?: synchronized(this) { SoundManager(context.applicationContext).also { shared = it } }
    }
}
