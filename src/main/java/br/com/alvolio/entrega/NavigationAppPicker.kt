package br.com.alvolio.entrega

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

/** Escolhe o app de navegação (Waze ou Google Maps) e lembra a escolha. */
class NavigationAppPicker(val activity: Activity) : DialogHost {
    val preferences: SharedPreferences = activity.getSharedPreferences("hbx_navegacao", Context.MODE_PRIVATE)
    var pendingRequest: NavigationRequest? = null
    override var dialog: Dialog? = null

    fun launch(app: NavigationApp, request: NavigationRequest) {
        runCatching { activity.startActivity(buildIntent(app, request)) }
    }

    companion object {
        @JvmStatic
        fun buildIntent(app: NavigationApp, request: NavigationRequest): Intent {
            val ll = "${request.lat},${request.lng}"
            return when (app) {
                NavigationApp.WAZE -> Intent(Intent.ACTION_VIEW, Uri.parse("https://waze.com/ul?ll=$ll&navigate=yes")).setPackage("com.waze")
                NavigationApp.GOOGLE_MAPS -> Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$ll")).setPackage("com.google.android.apps.maps")
            }
        }
    }
}
