/*
 * Immutable record of one stop event on a route, with optional session, delivery and point.
 */
package br.com.alvolio.entrega

data class TrackingEvent(
    val routeId: String,
    val sessionId: String?,
    val eventId: String,
    val type: StopEventType,
    val deliveryId: String?,
    val capturedAtMs: Long,
    val point: TrackingEventRecord?
)
