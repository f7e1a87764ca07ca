/*
 * Fetches the house list by GET and parses the body as JSON, throwing on any non-successful
 * status.
 */
package br.com.alvolio.entrega

import org.json.JSONObject

internal class CasasFetcher(private val activity: PairingActivity) : () -> JSONObject {
    override fun invoke(): JSONObject {
        val r = ApiClient(activity, null).request("GET", "/modules/casas", null)
        if (!r.isSuccessful) error("casas ${r.status}")
        return JSONObject(r.body)
    }
}
