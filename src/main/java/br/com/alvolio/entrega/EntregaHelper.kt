package br.com.alvolio.entrega

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import org.json.JSONObject

/** Estado compartilhado do app e chamadas que não pertencem a uma tela. */
open class EntregaHelper {
    companion object {
        /** Destino compartilhado ainda não entregue ao site (JSON do launcher). */
        @JvmField var pendingDestination: String? = null
        /** Lead de vendas ainda não entregue ao site. */
        @JvmField var pendingLeadId: String? = null

        /** Rede ativa: validada (online) e sem cobrança (Wi-Fi). Sem rede, as duas são falsas. */
        @JvmStatic
        fun getNetworkState(context: Context): NetworkState {
            val caps = runCatching {
                val cm = context.getSystemService(ConnectivityManager::class.java)
                cm?.getNetworkCapabilities(cm.activeNetwork)
            }.getOrNull() ?: return NetworkState(false, false)
            return NetworkState(
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
            )
        }

        /**
         * The device session of DeviceSessionRequest, blocking: returns the entry URL the server
         * answers. A non-2xx answer throws ApiException; network errors pass through.
         */
        @JvmStatic
        fun requestSessionEntryUri(deviceToken: String?, installationId: String, forceScreen: Boolean): Uri {
            val json = ApiClient(null, null).postJson(
                "/mobile/devices/session",
                JSONObject()
                    .put("deviceToken", deviceToken)
                    .put("installationId", installationId)
                    .put("platform", "android-logistica")
                    .put("forceScreen", forceScreen),
            )
            return Uri.parse(json.getString("entryUrl"))
        }

        @JvmStatic
        fun armMission(context: Context, missaoId: String, titulo: String, texto: String): Boolean =
            MissionStore.arm(context, missaoId, titulo, texto)

        @JvmStatic
        fun isNotificationEnabled(context: Context, kind: String): Boolean =
            context.getSharedPreferences("hbx_notificacoes", Context.MODE_PRIVATE).getBoolean(kind, true)
    }
}

/** [value] density-independent pixels, in pixels. */
internal fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/** Opens [next] in place of this screen, without a transition. */
internal fun Activity.replaceWith(next: Intent) {
    startActivity(next)
    finish()
    overridePendingTransition(0, 0)
}
