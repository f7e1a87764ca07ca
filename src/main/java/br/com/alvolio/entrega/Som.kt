/*
 * Sound settings: resource id, volume, looping flag and optional resource name.
 */
package br.com.alvolio.entrega

data class Som(
    val resId: Int,
    val volume: Float,
    val loop: Boolean,
    val resourceName: String?
)
