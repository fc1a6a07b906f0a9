/*
 * Decodes the JSON payload extra of a dismissed notification and, unless noTrack is true, records
 * a CLOSED analytics event; a missing extra is ignored and parse failures are only logged.
 */
package app.renrinor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class NotificationDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val payloadString = intent.getStringExtra("notification_payload")
        if (payloadString != null) {
            try {
                val payload = NotificationPayload.fromMapString(payloadString)
                Log.d("FCM", "Notification dismissed: $payload")
                if (payload.noTrack != true) {
                    AnalyticsUtils.sendNotificationEvent("CLOSED", payload)
                }
            } catch (e: Exception) {
                Log.e("FCM", "Error handling notification dismiss", e)
            }
        }
    }
}
