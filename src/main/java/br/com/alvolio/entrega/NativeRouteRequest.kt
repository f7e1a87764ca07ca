/*
 * Immutable route request bundling stops, radiusM, mode and optional route and tracking-session
 * IDs.
 */
package br.com.alvolio.entrega

data class NativeRouteRequest(
    val radiusM: Int,
    val stops: List<Stop>,
    val routeId: String?,
    val mode: String,
    val trackingSessionId: String?,
)
