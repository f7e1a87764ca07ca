/*
 * Holds one mobile action: an id and kind, plus optional phone, contact, message and lead fields.
 */
package br.com.alvolio.entrega

data class MobileActionPayload(
    val id: String,
    val kind: String,
    val phone: String?,
    val contactName: String?,
    val message: String?,
    val leadId: String?
)
