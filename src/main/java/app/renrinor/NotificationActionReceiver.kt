/*
 * Handles a tap on a notification action button that arrives as a broadcast, and ignores every
 * other intent action. It parses the action JSON and the payload from the extras and sends an
 * analytics event named after the action unless noTrack is true. It then cancels the notification.
 */
package app.renrinor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationManagerCompat

import org.json.JSONObject

class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != FCM.ACTION_BUTTON) {
            return
        }
        try {
            // A missing extra makes !! throw. The catch below logs it, and nothing is tracked or
            // cancelled.
            val action = NotificationAction.fromJson(JSONObject(intent.getStringExtra(FCM.EXTRA_ACTION_DATA)!!))
            val payload = NotificationPayload.fromMapString(intent.getStringExtra(FCM.EXTRA_NOTIFICATION_PAYLOAD)!!)
            Log.d("FCM", "Notification action ${action.name}: ${action.data}")
            if (payload.noTrack != true) {
                AnalyticsUtils.sendNotificationEvent(action.name, payload)
            }
            // Without a notification id extra, the payload id is used. toInt keeps the low 32 bits
            // of the long.
            NotificationManagerCompat.from(context).cancel(intent.getLongExtra(FCM.EXTRA_NOTIFICATION_ID, payload.id).toInt())
        } catch (e: Exception) {
            Log.e("FCM", "Error handling notification action", e)
        }
    }
}
