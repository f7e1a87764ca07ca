/*
 * Holds encoded bytes together with their MIME type and file extension.
 */
package br.com.alvolio.entrega

data class EncodedProof(
    val bytes: ByteArray,
    val mime: String,
    val extension: String,
)
