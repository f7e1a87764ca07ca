/*
 * Turns a map link into a Destination. Only links whose host is in the fixed set are parsed. A
 * label comes from the q or destination parameter. A coordinate is then sought first in several
 * query parameters, then in the !3d…!4d form, then in the @lat,lng form. The first pair passing
 * isValidCoordinate wins; otherwise the original link is kept so it can still be opened.
 */
package br.com.alvolio.entrega

import android.net.Uri
import java.util.Locale

/** Parsing de link de mapa + validação de coordenada. */
internal object MapLinkParser {
    /**
     * Accepts a dot or comma decimal with 3 to 8 places, e.g. "-23,55052, -46,63331" yields
     * "-23,55052" and "-46,63331"; whole numbers like "-23" never match.
     */
    val coordinatePattern = Regex("""(-?\d{1,2}[.,]\d{3,8})\s*,\s*(-?\d{1,3}[.,]\d{3,8})""")
    private val atSignPattern = Regex("""@(-?\d{1,2}\.\d{3,8}),(-?\d{1,3}\.\d{3,8})""")
    private val bangPattern = Regex("""!3d(-?\d{1,2}\.\d{3,8})!4d(-?\d{1,3}\.\d{3,8})""")
    val urlPattern = Regex("https?://[^\\s<>\"']+", RegexOption.IGNORE_CASE)
    private val googleHosts = setOf(
        "maps.app.goo.gl", "goo.gl", "g.co",
        "maps.google.com", "maps.google.com.br",
        "www.google.com", "google.com",
        "www.google.com.br", "google.com.br",
    )
    val emptyDestination = Destination(lat = null, lng = null, label = "", link = "")

    /**
     * Besides range and NaN/infinity checks, exactly 0,0 is rejected.
     */
    fun isValidCoordinate(lat: Double?, lng: Double?): Boolean =
        lat != null && lng != null &&
            !lat.isInfinite() && !lat.isNaN() &&
            !lng.isInfinite() && !lng.isNaN() &&
            lat >= -90.0 && lat <= 90.0 &&
            lng >= -180.0 && lng <= 180.0 &&
            !(lat == 0.0 && lng == 0.0)

    fun parse(link: String): Destination {
        val host = runCatching { Uri.parse(link).host }.getOrNull()?.lowercase(Locale.ROOT) ?: ""
        // A missing or unlisted host returns emptyDestination, which reports isUnresolved.
        if (host.isBlank() || host !in googleHosts) return emptyDestination
        val uri = runCatching { Uri.parse(link) }.getOrNull() ?: return emptyDestination

        // Rótulo: o texto do ?q= (ou ?destination=) sem a coordenada.
        val query = listOf("q", "destination").firstNotNullOfOrNull { key ->
            runCatching { uri.getQueryParameter(key) }.getOrNull()
        } ?: ""
        // Coordinates are removed from the label so it keeps only the text, trimmed of edge
        // spaces, commas and semicolons.
        val label = coordinatePattern.replace(query, "").trim(' ', ',', ';').take(120)

        // Keys are tried in this order, and an invalid pair in one key falls through to the next.
        for (key in listOf("q", "ll", "daddr", "destination", "center", "viewpoint")) {
            val value = runCatching { uri.getQueryParameter(key) }.getOrNull() ?: ""
            val match = coordinatePattern.find(value) ?: continue
            val lat = parseCoordinate(match.groupValues[1])
            val lng = parseCoordinate(match.groupValues[2])
            if (isValidCoordinate(lat, lng)) {
                return Destination(lat, lng, label, "")
            }
        }

        // Unlike the query search, these two patterns read the raw link and accept only dot
        // decimals.
        val bangMatch = bangPattern.find(link)
        if (bangMatch != null) {
            val lat = bangMatch.groupValues[1].toDoubleOrNull()
            val lng = bangMatch.groupValues[2].toDoubleOrNull()
            if (isValidCoordinate(lat, lng)) {
                return Destination(lat, lng, label, "")
            }
        }

        val atSignMatch = atSignPattern.find(link)
        if (atSignMatch != null) {
            val lat = atSignMatch.groupValues[1].toDoubleOrNull()
            val lng = atSignMatch.groupValues[2].toDoubleOrNull()
            if (isValidCoordinate(lat, lng)) {
                return Destination(lat, lng, label, "")
            }
        }

        // No valid coordinate anywhere: lat and lng stay null and the link is capped at 2048
        // chars.
        return Destination(null, null, label, link.take(2048))
    }

    /** Aceita vírgula como separador decimal. */
    fun parseCoordinate(text: String): Double? = text.replace(',', '.').toDoubleOrNull()
}
