/*
 * Turns whatever was shared with the app into a Destination, records it for later screens, and
 * then hands off to OpeningActivity. A geo: link is read from its q parameter and then from its
 * path. Any other link goes to MapLinkParser, and if that fails the shared text is searched for a
 * URL and then for bare coordinates. A resolved destination becomes JSON, possibly with a
 * sanitized "chegar" object from the hbxChegarNoLeilao extra. That JSON and any lead id are
 * written to EntregaHelper and SharedPreferences before the task-root check, so they are kept even
 * when the activity closes early.
 */
package br.com.alvolio.entrega

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

// Porta de entrada do app: guarda o destino compartilhado (link geo:, URL ou texto) e o lead
// pendente, e então abre a tela inicial informando se há sessão offline válida para retomar.
open class OfflineLauncherActivity : AppCompatActivity() {
    /**
     * Being final, subclasses cannot replace this routing, and every path through it ends in
     * finish().
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pattern = MapLinkParser.coordinatePattern
        // The labeled run block lets each branch exit early with return@parse, and every path
        // yields a Destination, falling back to emptyDestination.
        val parsed: Destination = run parse@{
            val sharedIntent = intent ?: return@parse MapLinkParser.emptyDestination
            val link = sharedIntent.data?.toString().orEmpty()
            // A failure while reading the extra gives empty text instead of an exception.
            val text = runCatching { sharedIntent.getStringExtra(Intent.EXTRA_TEXT) }.getOrNull().orEmpty()
            if (link.startsWith("geo:", ignoreCase = true)) {
                val spec = link.substringAfter("geo:", "")
                // Only the first q= parameter is used, and a link with no query or no q leaves raw
                // empty.
                val queryParam = spec.substringAfter('?', "").split('&')
                    .firstOrNull { it.startsWith("q=", ignoreCase = true) }
                val raw = queryParam?.let { param ->
                    val value = param.substringAfter('=')
                    // If decoding throws, the raw encoded value is kept.
                    runCatching { Uri.decode(value) }.getOrDefault(value)
                }.orEmpty()
                // O título vem entre parênteses no parâmetro q; sem ele, usa o texto que sobra
                // depois de remover as coordenadas.
                val title = Regex("\\(([^)]{1,120})\\)").find(raw)?.groupValues?.get(1)?.trim()
                    ?: pattern.replace(raw, "").trim(' ', ',', ';', '(', ')')
                // Coordinates in the query are tried before those in the path, so they win when
                // both are valid.
                val fromQuery = pattern.find(raw)
                if (fromQuery != null) {
                    val lat = MapLinkParser.parseCoordinate(fromQuery.groupValues[1])
                    val lng = MapLinkParser.parseCoordinate(fromQuery.groupValues[2])
                    if (MapLinkParser.isValidCoordinate(lat, lng)) {
                        return@parse Destination(lat, lng, title.take(120), "")
                    }
                }
                // Coordenadas no próprio caminho do geo:, antes da query.
                val fromSpec = pattern.find(spec.substringBefore('?'))
                if (fromSpec != null) {
                    val lat = MapLinkParser.parseCoordinate(fromSpec.groupValues[1])
                    val lng = MapLinkParser.parseCoordinate(fromSpec.groupValues[2])
                    if (MapLinkParser.isValidCoordinate(lat, lng)) {
                        return@parse Destination(lat, lng, title.take(120), "")
                    }
                }
                // A title without coordinates still yields a destination, with null lat and lng and
                // the original link.
                if (title.isNotBlank()) Destination(null, null, title.take(120), link.take(2048)) else MapLinkParser.emptyDestination
            } else {
                // A non-geo link is returned only if it resolves; otherwise parsing falls through
                // to the shared text.
                val direct = if (link.isBlank()) null else MapLinkParser.parse(link)
                if (direct != null && !direct.isUnresolved) return@parse direct
                if (text.isBlank()) return@parse MapLinkParser.emptyDestination
                // Primeiro tenta um link presente no texto compartilhado.
                val url = MapLinkParser.urlPattern.find(text)
                if (url != null) {
                    // Trailing '.', ',', ';' and ')' are removed, so a URL written inside
                    // parentheses or at the end of a sentence still parses.
                    val candidate = MapLinkParser.parse(url.value.trimEnd('.', ',', ';', ')'))
                    if (!candidate.isUnresolved) return@parse candidate
                }
                // Depois, coordenadas soltas no texto, usando o restante como rótulo.
                val geo = pattern.find(text)
                if (geo != null) {
                    val lat = MapLinkParser.parseCoordinate(geo.groupValues[1])
                    val lng = MapLinkParser.parseCoordinate(geo.groupValues[2])
                    if (MapLinkParser.isValidCoordinate(lat, lng)) {
                        // The label is the text with the coordinates removed, trimmed of
                        // separators and capped at 120 characters.
                        val label = pattern.replace(text, "").trim(' ', ',', ';', '-', '\n').take(120)
                        return@parse Destination(lat, lng, label, "")
                    }
                }
                MapLinkParser.emptyDestination
            }
        }
        val hb = intent?.getStringExtra("hbxChegarNoLeilao")
        var destinoJson: String? = null
        // An unresolved destination leaves destinoJson null, so nothing is stored or forwarded.
        if (!parsed.isUnresolved) {
            val base = JSONObject()
                .put("lat", parsed.lat ?: JSONObject.NULL)
                .put("lng", parsed.lng ?: JSONObject.NULL)
                .put("rotulo", parsed.label)
                .put("link", parsed.link).toString()
            // Invalid JSON in the extra, or any other failure, falls back to the plain destination
            // without "chegar".
            destinoJson = if (hb == null || hb.isBlank()) base else runCatching {
                val s = JSONObject(hb)
                // Só aceita foto por https e com tamanho limitado.
                val fotoRaw = s.optString("foto").trim()
                val foto = fotoRaw.takeIf { it.startsWith("https://") && it.length <= 600 } ?: ""
                val titleRaw = s.optString("titulo")
                val chegar = JSONObject().put(
                    "titulo", Regex("[\\r\\n]+").replace(titleRaw, " ").trim().take(120),
                ).put("foto", foto).put(
                    "loteId", s.optString("loteId").filter { c ->
                        c.isLetterOrDigit() || c in "-_:."
                    }.take(80),
                )
                // base is parsed again, so "chegar" is added to a new object before it is
                // serialized.
                JSONObject(base).put("chegar", chegar).toString()
            }.getOrDefault(base)
        }
        if (destinoJson != null) {
            // commit() writes synchronously before the activity finishes, and any failure is
            // ignored.
            EntregaHelper.pendingDestination = destinoJson
            runCatching {
                applicationContext.getSharedPreferences("hbx_destino_pendente", MODE_PRIVATE).edit()
                    .putString("json", destinoJson)
                    .putLong("guardado_em", System.currentTimeMillis())
                    .commit()
            }
        }
        // The flag is set only when a destination resolved and the extra was present, even if the
        // extra was blank.
        if (destinoJson != null && hb != null) {
            runCatching {
                applicationContext.getSharedPreferences("hbx_preferencias_compartilhadas", MODE_PRIVATE).edit()
                    .putString("abertura-vista:logistica", "1")
                    .commit()
            }
        }
        val leadIntent = intent
        if (leadIntent != null) {
            // hbxVendasLeadId takes precedence over leadId.
            val leadId = leadIntent.getStringExtra("hbxVendasLeadId") ?: leadIntent.getStringExtra("leadId")
            if (leadId != null) {
                // Both keys are removed from this intent, so later reads of the same intent no
                // longer find them.
                leadIntent.removeExtra("hbxVendasLeadId")
                leadIntent.removeExtra("leadId")
                EntregaHelper.pendingLeadId = leadId
                runCatching {
                    applicationContext.getSharedPreferences("hbx_vendas_destino", MODE_PRIVATE).edit()
                        .putString("json", leadId)
                        .putLong("guardado_em", System.currentTimeMillis())
                        .commit()
                }
            }
        }
        val reabrir = intent?.getBooleanExtra("hbxReabrir", false) == true
        // Opened over an existing task without hbxReabrir, the activity closes with no animation
        // after storing the data above.
        if (!isTaskRoot && !reabrir) {
            finish()
            overridePendingTransition(0, 0)
            return
        }
        // Só retoma offline se houver login salvo e uma sessão offline ainda válida.
        val login = DevicePairingStore(this).readDeviceToken()
        val offlineResume = if (login != null && !login.isBlank()) {
            val store = OfflineSessionStore.getInstance(this)
            // The session lookup and the validity check run under one lock on the store.
            synchronized(store) {
                val session = store.currentSession()
                if (session == null) false else store.isValid(session, System.currentTimeMillis())
            }
        } else {
            false
        }
        val next = Intent(this, OpeningActivity::class.java)
        intent?.data?.let { next.data = it }
        // NEW_TASK together with CLEAR_TASK replaces the current task, and the original data URI
        // is carried over.
        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        next.putExtra("hbxOfflineResume", offlineResume)
        if (destinoJson != null) {
            next.putExtra("hbxDestinoCompartilhado", destinoJson)
        }
        startActivity(next)
        finish()
        overridePendingTransition(0, 0)
    }
}
