// Stand-in for Firebase Messaging's ProxyNotificationPreferences; hands on to the "com.google.firebase.messaging" SharedPreferences.
package com.google.firebase.messaging

import android.content.Context
import android.content.SharedPreferences

object ProxyNotificationPreferences {
    @JvmStatic
    fun getPreference(context: Context): SharedPreferences = context.getSharedPreferences("com.google.firebase.messaging", 0)
}
