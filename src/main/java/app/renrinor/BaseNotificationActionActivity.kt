package app.renrinor

import android.app.Activity
import android.util.Log

import androidx.core.app.NotificationManagerCompat

/**
 * Base of the notification action screens: they have no UI of their own and finish at once.
 */
abstract class BaseNotificationActionActivity : Activity() {
    protected fun handleNotificationAction(onUrl: (String) -> Unit) {
        val url = intent.getStringExtra(FCM.EXTRA_URL)
        val payloadString = intent.getStringExtra(FCM.EXTRA_NOTIFICATION_PAYLOAD)
        val actionName = intent.getStringExtra(FCM.EXTRA_ACTION_NAME)
        val notificationId = intent.getLongExtra(FCM.EXTRA_NOTIFICATION_ID, -1L)
        if (payloadString != null && actionName != null) {
            try {
                val payload = NotificationPayload.fromMapString(payloadString)
                // Only an explicit noTrack true skips the action's event.
                if (payload.noTrack != true) {
                    AnalyticsUtils.sendNotificationEvent(actionName, payload)
                }
            } catch (e: Exception) {
                Log.e("FCM", "Error parsing notification payload", e)
            }
        }
        if (notificationId != -1L) {
            NotificationManagerCompat.from(this).cancel(notificationId.toInt())
        }
        if (url != null) {
            onUrl(url)
        }
        finish()
    }
}
