/*
 * Carries a sync outcome with byte counts, points and an error message.
 */
package br.com.alvolio.entrega

data class Resultado(
    val motivo: SyncResult,
    val bytesGz: Long = 0L,
    val bytesCrus: Long = 0L,
    val pontos: Int = 0,
    val erro: String = "",
)
