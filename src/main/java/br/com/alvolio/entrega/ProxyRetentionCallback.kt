/*
 * Handles the result of a task that changes proxy notification retention. Success stores the
 * requested flag in the proxy preferences. Failure reports a forced error status only when
 * retention was being enabled.
 */
package br.com.alvolio.entrega

import android.content.Context
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.messaging.ProxyNotificationPreferences

class ProxyRetentionCallback(val context: Context, val proxyRetention: Boolean) : OnFailureListener,
    OnSuccessListener<Void> {
    /**
     * The arguments come in the reverse order from the primary constructor.
     */
    constructor(proxyRetention: Boolean, activity: MainActivity) : this(activity, proxyRetention)

    override fun onSuccess(result: Void?) {
        ProxyNotificationPreferences.getPreference(context).edit().putBoolean("proxy_retention", proxyRetention).apply()
    }

    override fun onFailure(e: Exception) {
        val activity = context as MainActivity
        if (proxyRetention) activity.reportUpdateStatus("error", forced = true)
    }
}
