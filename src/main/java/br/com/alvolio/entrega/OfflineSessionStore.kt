package br.com.alvolio.entrega

import android.content.Context

/**
 * The last entry session the server gave this device, kept to resume offline. Reads and saves lock
 * the instance; a caller that reads and then checks the session locks it around both.
 */
class OfflineSessionStore private constructor(private val context: Context) {
    class Session(@JvmField val entryUrl: String, @JvmField val savedAt: Long)

    private val prefs = context.getSharedPreferences("hbx_sessao_offline", Context.MODE_PRIVATE)

    @Synchronized
    fun currentSession(): Session? {
        val url = prefs.getString("entryUrl", null) ?: return null
        return Session(url, prefs.getLong("guardado_em", 0L))
    }

    /** Valid for a day after it was saved; a clock set back makes it invalid. */
    fun isValid(session: Session, now: Long): Boolean = now - session.savedAt in 0..VALIDADE_MS

    @Synchronized
    fun save(entryUrl: String) {
        prefs.edit().putString("entryUrl", entryUrl).putLong("guardado_em", System.currentTimeMillis()).apply()
    }

    companion object {
        private const val VALIDADE_MS = 24 * 60 * 60 * 1000L
        @Volatile private var instance: OfflineSessionStore? = null

        @JvmStatic
        fun getInstance(context: Context): OfflineSessionStore =
            synchronized(this) {
                instance?.takeIf { it.context === context.applicationContext }
                    ?: OfflineSessionStore(context.applicationContext).also { instance = it }
            }
    }
}
