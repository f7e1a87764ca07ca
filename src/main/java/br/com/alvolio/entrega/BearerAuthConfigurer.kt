/*
 * Adds a bearer Authorization header with the stored token to any HttpURLConnection it is invoked
 * with.
 */
package br.com.alvolio.entrega

import java.net.HttpURLConnection
import kotlin.jvm.internal.Lambda

class BearerAuthConfigurer(private val token: String) : Lambda<Unit>(1), (HttpURLConnection) -> Unit {
    override fun invoke(connection: HttpURLConnection) {
        connection.setRequestProperty("Authorization", "Bearer $token")
    }
}
