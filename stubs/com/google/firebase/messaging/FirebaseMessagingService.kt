// Stand-in for Firebase's FirebaseMessagingService: a plain android.app.Service whose three callbacks the host (a test, the start) calls.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    open fun onDeletedMessages() {}

    /**
     * Binds to nothing; EnhancedIntentService returns a binder here.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
