/*
 * Holds an HTTP reply's body text and status code, compared by both fields. isSuccessful is true
 * only for statuses 200 through 299.
 */
package br.com.alvolio.entrega

internal class HttpResponse(val body: String, val status: Int) {
    val isSuccessful: Boolean get() = status in 200..299

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HttpResponse) return false
        if (status != other.status) return false
        if (body != other.body) return false
        return true
    }

    override fun hashCode(): Int = body.hashCode() + status.hashCode() * 31

    override fun toString(): String = "Response(status=$status, body=$body)"
}
