/*
 * Queued delivery proof file: path, name, MIME type, size, SHA-256 digest, attempt count and
 * nullable remoteId.
 */
package br.com.alvolio.entrega

data class PendingOperationalProof(
    val id: String,
    val routeId: String,
    val deliveryId: String,
    val type: String,
    val filePath: String,
    val filename: String,
    val mime: String,
    val byteSize: Long,
    val sha256: String,
    val remoteId: String?,
    val attempts: Int
)
