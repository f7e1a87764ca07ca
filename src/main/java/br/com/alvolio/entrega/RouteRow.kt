/*
 * One stored route: its date, status and payload, expiry time, optional grant token, id, expiry
 * and error, plus rxStart and txStart.
 */
package br.com.alvolio.entrega

data class RouteRow(
    val routeId: String,
    val routeDate: String,
    val routeStatus: String,
    val payload: String,
    val expiresAtMs: Long,
    val grantToken: String?,
    val grantId: String?,
    val grantExpiresAtMs: Long?,
    val grantError: String?,
    val rxStart: Long,
    val txStart: Long
)
