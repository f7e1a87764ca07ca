/*
 * Exception that carries an integer status, an optional error code and an optional JSON body
 * alongside its message, each read back through a getter.
 */
package br.com.alvolio.entrega

import org.json.JSONObject

class ApiErrorException(
    private val status: Int,
    message: String,
    private val code: String?,
    private val corpo: JSONObject?
) : Exception(message) {
    // expose simple getters
    fun getStatus(): Int = status
    fun getCode(): String? = code
    fun getBody(): JSONObject? = corpo
}
