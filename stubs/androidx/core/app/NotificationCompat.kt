// Stand-in for AndroidX NotificationCompat (Builder, BigTextStyle, constants); hands on to android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

class NotificationCompat {
    class Builder(context: Context, channelId: String) {
        /**
         * This always uses the channel constructor, which needs API 26, unlike AndroidX's
         * NotificationCompat, which uses the plain constructor and ignores the channel below API
         * 26.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setColor(argb: Int) = apply { builder.setColor(argb) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setStyle(style: BigTextStyle) = apply { builder.setStyle(style.style) }
        @Suppress("DEPRECATION")
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setCategory(category: String?) = apply { builder.setCategory(category) }
        fun setVisibility(visibility: Int) = apply { builder.setVisibility(visibility) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        @Suppress("DEPRECATION")
        fun setDefaults(defaults: Int) = apply { builder.setDefaults(defaults) }
        @Suppress("DEPRECATION")
        fun setVibrate(pattern: LongArray?) = apply { builder.setVibrate(pattern) }
        @Suppress("DEPRECATION")
        fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?) = apply { builder.addAction(icon, title, intent) }
        fun build(): Notification = builder.build()
    }

    class BigTextStyle {
        internal val style = Notification.BigTextStyle()

        fun bigText(text: CharSequence?) = apply { style.bigText(text) }
    }

    companion object {
        const val PRIORITY_HIGH = 1
        const val CATEGORY_REMINDER = "reminder"
        const val VISIBILITY_PUBLIC = 1
    }
}
