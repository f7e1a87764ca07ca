package br.com.alvolio.entrega

import android.content.Context
import android.content.Intent
import org.json.JSONObject

/** Armed alarm missions by id (title and text), until answered. */
class MissionStore(val context: Context) {
    private val prefs = context.getSharedPreferences("hbx_missoes", Context.MODE_PRIVATE)

    @Synchronized
    fun save(missaoId: String, titulo: String, texto: String) {
        val all = all().put(missaoId, JSONObject().put("titulo", titulo).put("texto", texto).put("em", System.currentTimeMillis()))
        prefs.edit().putString("missoes_armadas", all.toString()).commit()
    }

    @Synchronized
    fun get(missaoId: String): JSONObject? = all().optJSONObject(missaoId)

    @Synchronized
    fun remove(missaoId: String) {
        val all = all().apply { remove(missaoId) }
        prefs.edit().putString("missoes_armadas", all.toString()).commit()
    }

    private fun all() = runCatching { JSONObject(prefs.getString("missoes_armadas", "{}") ?: "{}") }.getOrElse { JSONObject() }

    companion object {
        @Volatile @JvmField var instance: MissionStore? = null

        /** Stores the mission and raises its alarm screen with a full-screen notice; false when notices are off. */
        @JvmStatic
        fun arm(context: Context, missaoId: String, titulo: String, texto: String): Boolean {
            HbxTrackingHelper.getMissionStore(context).save(missaoId, titulo, texto)
            val open = Intent(context, MissaoAlarmeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("missaoId", missaoId).putExtra("titulo", titulo).putExtra("texto", texto)
            return AppNotifier.notify(context, missaoId.hashCode(), AppNotifier.CANAL_ALARME, titulo, texto, open, "alarme", true)
        }
    }
}
