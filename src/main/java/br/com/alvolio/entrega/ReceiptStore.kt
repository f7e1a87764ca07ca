package br.com.alvolio.entrega

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Receipts of the notices that reached the device, newest 50. */
object ReceiptStore {
    @JvmStatic
    @Synchronized
    fun saveReceipt(context: Context, tag: String, status: String) {
        val prefs = context.getSharedPreferences("hbx_avisos_recibos", Context.MODE_PRIVATE)
        val old = runCatching { JSONArray(prefs.getString("recibos", "[]")) }.getOrElse { JSONArray() }
        val items = (0 until old.length()).mapNotNull { old.optJSONObject(it) } +
            JSONObject().put("tag", tag).put("status", status).put("em", System.currentTimeMillis())
        prefs.edit().putString("recibos", JSONArray(items.takeLast(50)).toString()).commit()
    }
}
