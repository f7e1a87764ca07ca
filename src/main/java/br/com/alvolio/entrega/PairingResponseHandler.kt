/*
 * Opens the response's entryUrl in PairingActivity; a missing key makes getString throw.
 */
package br.com.alvolio.entrega

import org.json.JSONObject

class PairingResponseHandler(private val activity: PairingActivity) : (JSONObject) -> Unit {
    override fun invoke(response: JSONObject) {
        activity.openEntryUrl(response.getString("entryUrl"))
    }
}
