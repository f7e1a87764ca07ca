/*
 * Route id and optional session id; when the session is null, the stored one is used.
 */
package br.com.alvolio.entrega

internal data class RouteTrackingConfig(val routeId: String, val sessionId: String?)
