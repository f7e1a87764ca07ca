// Stand-in for Firebase Messaging's proxy-notification delegate calls (B.g0_2); hands on to NotificationManager.setNotificationDelegate.
package B

import android.app.NotificationManager

object g0_2 {
    @JvmStatic
    fun l(manager: NotificationManager) {
        manager.notificationDelegate = "com.google.android.gms"
    }

    @JvmStatic
    fun w(manager: NotificationManager) {
        manager.notificationDelegate = null
    }
}
