// Stand-in for androidx's NotificationCompat, which the registries here don't serve: hands on to
// android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.content.Context

object NotificationCompat {
    const val PRIORITY_LOW = -1

    /**
     * This builder needs API 26, which added this Notification.Builder constructor, whereas
     * androidx's builder also works on older levels.
     */
    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        @Suppress("DEPRECATION")
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun build(): Notification = builder.build()
    }
}
