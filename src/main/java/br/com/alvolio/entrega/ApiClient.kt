package br.com.alvolio.entrega

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * HTTP on the site origin. With a context, the paired device's token goes as the bearer; the
 * configurer runs after that. Network exceptions pass through; the status never throws here.
 */
internal class ApiClient(
    private val context: Context?,
    private val configurer: ((HttpURLConnection) -> Unit)?,
) {
    fun request(method: String, path: String, body: String?): HttpResponse {
        val connection = URL(OriginWhitelist.siteHostNoWww() + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            context?.let { DevicePairingStore(it).readDeviceToken() }?.let {
                connection.setRequestProperty("Authorization", "Bearer $it")
            }
            configurer?.invoke(connection)
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            return HttpResponse(text, status)
        } finally {
            connection.disconnect()
        }
    }

    /** POST JSON; a non-2xx answer throws ApiException with the server's message, code and body. */
    fun postJson(path: String, body: JSONObject): JSONObject {
        val response = request("POST", path, body.toString())
        val json = runCatching { JSONObject(response.body) }.getOrNull()
        if (!response.isSuccessful) {
            val message = json?.optString("message")?.takeIf { it.isNotBlank() }
                ?: json?.optString("error")?.takeIf { it.isNotBlank() }
            throw ApiException(response.status, message, json?.optString("code")?.takeIf { it.isNotBlank() }, json)
        }
        return json ?: JSONObject()
    }
}
