// Stand-in for Firebase's RemoteMessage: a push as its Bundle (data keys; gcm.notification.title/body for the notification).
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(@JvmField val bundle: Bundle) {
    /** A data push, with a notification part when [title] or [body] is given. */
    constructor(data: Map<String, String>, title: String? = null, body: String? = null) : this(Bundle().apply {
        data.forEach { (k, v) -> putString(k, v) }
        title?.let { putString("gcm.notification.title", it) }
        body?.let { putString("gcm.notification.body", it) }
    })

    val data: Map<String, String>
        get() = bundle.keySet()
            .filter { !it.startsWith("google.") && !it.startsWith("gcm.") && it !in setOf("from", "message_type", "collapse_key") }
            .mapNotNull { key -> bundle.getString(key)?.let { key to it } }.toMap()

    /**
     * Present whenever a title or body key exists; RemoteMessage instead needs gcm.n.e set to 1.
     */
    val notification: Notification?
        get() = if (bundle.containsKey("gcm.notification.title") || bundle.containsKey("gcm.notification.body"))
            Notification(bundle.getString("gcm.notification.title"), bundle.getString("gcm.notification.body")) else null

    class Notification(val title: String?, val body: String?)
}
