/*
 * Handles the fetched houses JSON by its "casaInicial" value: "leiloes" unpairs the device and
 * shows a message, while any other value is saved as the login home and the entry URL is opened.
 */
package br.com.alvolio.entrega

import android.webkit.WebStorage
import org.json.JSONObject

internal class CasaSelectionHandler(
    private val activity: PairingActivity,
    private val entryUrl: String,
) : (JSONObject) -> Unit {
    override fun invoke(casas: JSONObject) {
        val casaInicial = casas.optString("casaInicial")
        // Everything is cleared here (saved home, device token, all WebView storage), and busy
        // ends because no page opens.
        if (casaInicial == "leiloes") {
            // Conta de outro app: desfaz o pareamento e avisa.
            OriginWhitelist.saveLoginHome(activity, null)
            activity.credentialStore.clearDeviceToken()
            WebStorage.getInstance().deleteAllData()
            activity.setBusy(false)
            activity.showMessage("Esta conta é do Pregão Exemplo. Instale o Pregão Exemplo pela Play Store para ver os leilões.")
        } else {
            OriginWhitelist.saveLoginHome(activity, casaInicial)
            activity.openEntry(entryUrl)
        }
    }
}
