/*
 * Result holding an accepted flag, a moving flag and an optional rejection code.
 */
package br.com.alvolio.entrega

data class TrackingLocationDecision(
    val accepted: Boolean,
    val moving: Boolean = false,
    val rejectionCode: String? = null
)
