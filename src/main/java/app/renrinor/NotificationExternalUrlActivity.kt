/*
 * Passes handleNotificationAction a callback that opens the given url with an ACTION_VIEW intent,
 * logging rather than throwing when it fails, for example when no app handles it.
 */
package app.renrinor

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

class NotificationExternalUrlActivity : BaseNotificationActionActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleNotificationAction { url ->
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                Log.e("FCM", "Failed to open external URL: $url", e)
            }
        }
    }
}
