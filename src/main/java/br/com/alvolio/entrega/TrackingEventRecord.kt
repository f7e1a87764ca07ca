/*
 * Writes a tracking point to JSON and reads it back, for the outbox and the upload. A null speed
 * or bearing leaves its key out, and a missing simulado reads back as false.
 */
package br.com.alvolio.entrega

import org.json.JSONObject

/** Telemetry point of one tracking event: the accepted fix and its per-route sequence number. */
data class TrackingEventRecord(val fix: TrackingLocationSample, val sequence: Long) {
    fun toJson(): JSONObject = JSONObject().put("lat", fix.latitude).put("lng", fix.longitude)
        .put("precisao", fix.accuracyM).put("vel", fix.speedMps).put("rumo", fix.bearingDeg)
        .put("capturadoEm", fix.capturedAtMs).put("simulado", fix.mock).put("sequencia", sequence)

    companion object {
        @JvmStatic fun fromJson(j: JSONObject) = TrackingEventRecord(
            TrackingLocationSample(j.getDouble("lat"), j.getDouble("lng"), j.getDouble("precisao"),
                j.optDouble("vel").takeIf { !it.isNaN() }, j.optDouble("rumo").takeIf { !it.isNaN() },
                j.getLong("capturadoEm"), j.optBoolean("simulado")),
            j.getLong("sequencia"))
    }
}
