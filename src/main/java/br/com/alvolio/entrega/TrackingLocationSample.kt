/*
 * Immutable location reading with coordinates, accuracy, optional speed and bearing, capture time
 * and mock flag.
 */
package br.com.alvolio.entrega

data class TrackingLocationSample(
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Double,
    val speedMps: Double?,
    val bearingDeg: Double?,
    val capturedAtMs: Long,
    val mock: Boolean
)
