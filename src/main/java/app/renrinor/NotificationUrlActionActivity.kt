/*
 * A notification action that opens a link. The base class tracks the action, cancels the
 * notification and finishes. This subclass then passes any url extra on to MainActivity.
 */
package app.renrinor

import android.content.Intent
import android.os.Bundle

class NotificationUrlActionActivity : BaseNotificationActionActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleNotificationAction { url ->
            // MainActivity reads the url extra in handleNotificationClick, also on onNewIntent.
            startActivity(
                Intent(this, MainActivity::class.java).apply {
                    // CLEAR_TOP together with SINGLE_TOP brings a running MainActivity to the top
                    // and delivers this intent through onNewIntent, instead of creating a second
                    // instance.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra(FCM.EXTRA_URL, url)
                }
            )
        }
    }
}
