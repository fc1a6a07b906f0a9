/*
 * Decodes the JSON payload extra of a clicked notification, records a CLICKED analytics event when
 * tracking allows, then opens MainActivity with the payload's url and id.
 */
package app.renrinor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class NotificationClickReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val payloadString = intent.getStringExtra("notification_payload")
        if (payloadString != null) {
            try {
                val payload = NotificationPayload.fromMapString(payloadString)
                // A null noTrack counts as tracking allowed; only an explicit true skips the
                // event.
                if (payload.noTrack != true) {
                    AnalyticsUtils.sendNotificationEvent("CLICKED", payload)
                }

                val mainIntent =
                    Intent(context, MainActivity::class.java).apply {
                        // NEW_TASK is required when starting an activity from a receiver context;
                        // CLEAR_TOP closes activities above an already running MainActivity.
                        flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        putExtra("url", payload.url)
                        putExtra("notification_id", payload.id)
                    }
                context.startActivity(mainIntent)
            } catch (e: Exception) {
                Log.e("FCM", "Error handling notification click", e)
            }
        }
    }
}
