/*
 * A stop with fixed coordinates, whose toString uses its own labels instead of the data class
 * default.
 */
package br.com.alvolio.entrega

data class Stop(
    val id: String,
    val name: String,
    val latitude: Double,
    val longitude: Double
) {
    override fun toString(): String =
        "Parada(id=" + id + ", nome=" + name + ", lat=" + latitude + ", lng=" + longitude + ")"
}
