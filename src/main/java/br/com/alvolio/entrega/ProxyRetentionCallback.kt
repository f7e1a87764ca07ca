package br.com.alvolio.entrega

import android.content.Context

class ProxyRetentionCallback(val context: Context, val proxyRetention: Boolean) : U0.d_2,
    U0.e<Void> {
    constructor(proxyRetention: Boolean, activity: MainActivity) : this(activity, proxyRetention)

    override fun h(result: Void?) {
        // The flag is persisted only after the call succeeds.
        S1.b_2.u(context).edit().putBoolean("proxy_retention", proxyRetention).apply()
    }

    override fun g(e: Exception) {
        // Throws unless the context is a MainActivity; errors show only when enabling retention.
        val activity = context as MainActivity
        if (proxyRetention) activity.reportUpdateStatus("error", forced = true)
    }
}
