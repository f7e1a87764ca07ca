/*
 * Keeps the last route configuration as one JSON string in private preferences; load returns null
 * when nothing is stored or the stored text no longer parses as JSON.
 */
package br.com.alvolio.entrega

import android.content.Context
import org.json.JSONObject

/** Settings of the route the page last sent (e.g. "voz": speak arrivals); null until it sends one. */
object RouteSettings {
    private const val PREFS = "hbx_rota_config"

    @JvmStatic
    fun load(ctx: Context): JSONObject? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("config", null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }

    @JvmStatic
    fun save(ctx: Context, config: JSONObject) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("config", config.toString()).apply()
    }
}
