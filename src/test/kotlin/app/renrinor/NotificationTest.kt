/*
 * Drives the app's FCM service under Robolectric with hand-built RemoteMessage bundles, then
 * checks what it posts to the NotificationManager and which report events reach the server log
 * read through stub("events"). Each test starts from a cleared server log and a freshly created
 * service. The tests then tap, swipe or press the posted notifications through their
 * PendingIntents and follow the resulting activities and broadcasts. Posting and reporting are
 * awaited with waitUntil rather than asserted at once.
 */
package app.renrinor

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import io.adtrace.sdk.AdTrace
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    /**
     * The Robolectric application; its shadow also records the activities started by tapped
     * PendingIntents.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Base URL for the image and icon fields. banner.png and icon.png are expected to be fetched
     * and cached, while missing.png is not, and notification 2 still posts without a picture.
     */
    private val img = "https://portal.example/images/"
    private lateinit var fcm: FCM

    /**
     * Firebase must be initialised before the FCM service is created. Resetting the server log
     * first means events() sees only this test's reports.
     */
    @Before fun before() {
        startFirebase()
        stub("reset", "")
        fcm = Robolectric.buildService(FCM::class.java).create().get()
    }

    /**
     * Every message carries id-derived fields, so send(1) yields session "s1", title "T1" and body
     * "B1". The pairs in `more` are written after these, so they override a default key of the
     * same name. Because `more` follows a defaulted parameter, any call passing extras must also
     * spell out the type.
     */
    private fun send(id: Long, type: String = "NEW_NOTIFICATION", vararg more: Pair<String, String>) =
        fcm.onMessageReceived(RemoteMessage(Bundle().apply {
            (listOf("id" to "$id", "type" to type, "session" to "s$id", "tokenId" to "7", "title" to "T$id", "body" to "B$id") + more)
                .forEach { (k, v) -> putString(k, v) }
        }))

    /**
     * Parses the server's event log into a list of objects in the order it returns them.
     */
    private fun events() = JSONArray(stub("events")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /**
     * Returns the first logged event with this name and message id, or null when none has arrived
     * yet.
     */
    private fun event(e: String, id: Long) = events().firstOrNull { it.getString("event") == e && it.getLong("id") == id }
    private fun awaitEvent(e: String, id: Long): JSONObject { waitUntil("$e $id") { event(e, id) != null }; return event(e, id)!! }
    /**
     * The notification id is the message id truncated to Int, so message 5 is looked up as
     * notification 5.
     */
    private fun shown(id: Long): Notification? = shadowOf(nm).getNotification(id.toInt())
    private fun posted(id: Long): Notification { waitUntil("notification $id") { shown(id) != null }; return shown(id)!! }
    /**
     * Pops the next activity the application started, or returns null when none is queued.
     */
    private fun started() = shadowOf(app).nextStartedActivity
    private fun tap(pi: PendingIntent): Intent { pi.send(); return started() }
    /**
     * Serialises an action whose title is the lowercased type name, for example "URL" gives "url".
     * valueOf throws for a name the enum lacks.
     */
    private fun action(type: String, data: String?) = NotificationAction(type.lowercase(), NotificationActionTypeEnum.valueOf(type), data).toJson()

    /**
     * Registers two tokens under two ANDROID_IDs. The preference keeps only the latest token,
     * while the server's map ends with both device ids pointing at t2. The token also reaches
     * AdTrace and is sent into the WebView when the page asks for it.
     */
    @Test fun newTokenIsStoredRenewedAndDispatched() {
        fun token(t: String, dev: String) { Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, dev); fcm.onNewToken(t) }
        token("t1", "dev1")
        token("t2", "dev2")
        assertEquals("t2", app.getSharedPreferences("MAIN_PREF", 0).getString("fcm-token", null))
        assertEquals("""{"dev1":"t2","dev2":"t2"}""", JSONObject(stub("tokens")).toString())
        assertEquals("t2", AdTrace.pushToken)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.webViewInterface.requestFcmToken()
        assertEquals("window.AppView.dispatch('fcm-token', \"t2\")",
            shadowOf(main.findViewById<WebView>(R.id.webview)).lastEvaluatedJavascript)
    }

    @Test fun newNotificationIsPostedAndReceivedReported() {
        // Four actions are sent, but only the first two become buttons: CLOSE and a URL action
        // without data do not appear in n.actions.
        val acts = JSONArray().put(action("URL", "/a")).put(action("BUTTON", null)).put(action("CLOSE", null)).put(action("URL", null))
        send(1, "NEW_NOTIFICATION", "image" to img + "banner.png", "icon" to img + "icon.png", "channelId" to "fcm_important_notice",
            "actions" to acts.toString(), "timestamp" to "1700000000000", "badge" to "3", "requireInteraction" to "true")
        val n = posted(1)
        assertEquals("fcm_important_notice", n.channelId)
        assertEquals("T1", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("B1", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("android.app.Notification\$BigPictureStyle", n.extras.getString(Notification.EXTRA_TEMPLATE))
        assertNotNull(n.getLargeIcon())
        assertEquals(listOf("url", "button"), n.actions.map { it.title })
        assertEquals(1700000000000, n.`when`)
        assertEquals(3, n.number)
        // requireInteraction=true is expected to make the notification ongoing, and notification 2
        // without it is not.
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // One cached file each for the banner and the icon.
        assertEquals(2, File(app.cacheDir, "notification_images").list()!!.size)
        assertEquals("s1", awaitEvent("RECEIVED", 1).getString("session"))

        send(2, "NEW_NOTIFICATION", "noTrack" to "true", "image" to img + "missing.png")
        val m = posted(2)
        assertEquals("fcm_default_channel", m.channelId)
        // With no usable image, the body is expected in big-text style.
        assertEquals("B2", m.extras.getString(Notification.EXTRA_BIG_TEXT))
        assertTrue(m.flags and Notification.FLAG_ONGOING_EVENT == 0)
        // noTrack has no event to wait for, so a later message's RECEIVED is awaited first, and
        // only then is the absence of 2's report checked.
        send(3, "OTHER")
        awaitEvent("RECEIVED", 3)
        assertNull(event("RECEIVED", 2))
    }

    @Test fun removeOneOrAllAndPlainNotification() {
        send(1); send(2); posted(1); posted(2)
        // REMOVE_NOTIFICATION cancels only the notification whose id matches; notification 2 must
        // stay.
        send(1, "REMOVE_NOTIFICATION")
        waitUntil("1 removed") { shown(1) == null }
        assertNotNull(shown(2))
        // A notification-type message (gcm.n.* keys) rather than data-only; it is still expected
        // to be shown with its body as text.
        fcm.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.title", "Hi"); putString("gcm.n.body", "plain")
        }))
        waitUntil("plain") { shadowOf(nm).allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "plain" } }
        // REMOVE_ALL_NOTIFICATIONS also clears the plain notification, which has no message id of
        // its own.
        send(9, "REMOVE_ALL_NOTIFICATIONS")
        waitUntil("all removed") { shadowOf(nm).size() == 0 }
        // An unknown type is still reported as RECEIVED but must post nothing, even after the main
        // looper drains.
        send(4, "OTHER")
        awaitEvent("RECEIVED", 4)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, shadowOf(nm).size())
    }

    @Test fun tapOpensMainActivityReportsClickedAndNavigates() {
        send(5, "NEW_NOTIFICATION", "url" to "/market/eth")
        val first = posted(5)
        // The same id pushed again, before the first was tapped, opens the newer url.
        send(5, "NEW_NOTIFICATION", "url" to "/market/btc")
        // Identity comparison, because the replacement keeps notification id 5 and shown(5) stays
        // non-null throughout.
        waitUntil("notification 5 replaced") { shown(5) !== first }
        val open = tap(posted(5).contentIntent)
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("/market/btc", open.getStringExtra(FCM.EXTRA_URL))
        // Launching MainActivity with the tap intent reports CLICKED with the app version and
        // loads the page with the url as an encoded notificationUrl parameter.
        val main = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        assertEquals("v1.0.0", awaitEvent("CLICKED", 5).getString("appVersion"))
        val web = shadowOf(main.findViewById<WebView>(R.id.webview))
        waitUntil("notification url") { web.lastLoadedUrl?.contains("notificationUrl=L21hcmtldC9idGM") == true }
        // Clears the log so the next CLICKED found comes from the receiver, not from the activity.
        stub("reset", "")
        // The receiver path reports CLICKED without appVersion and starts an activity carrying the
        // url as "url".
        app.sendBroadcast(Intent(app, NotificationClickReceiver::class.java)
            .putExtra(FCM.EXTRA_NOTIFICATION_PAYLOAD, open.getStringExtra(FCM.EXTRA_NOTIFICATION_PAYLOAD)))
        assertFalse(awaitEvent("CLICKED", 5).has("appVersion"))
        assertEquals("/market/btc", started().getStringExtra("url"))
    }

    @Test fun swipeReportsClosed() {
        send(6)
        // The deleteIntent is what a swipe fires; it must report CLOSED with the message's
        // session.
        posted(6).deleteIntent.send()
        assertEquals("s6", awaitEvent("CLOSED", 6).getString("session"))
    }

    @Test fun actionButtonsOpenReportAndCancel() {
        val acts = JSONArray().put(action("URL", "/u")).put(action("EXTERNAL_URL", "https://market.example/x")).put(action("BUTTON", "b"))
        send(7, "NEW_NOTIFICATION", "actions" to acts.toString())
        val n = posted(7)
        // Each press cancels the notification, so it is re-posted first. Broadcast actions are
        // awaited until the notification is cancelled. Activity actions are created so that they
        // cancel it and forward to the activity they start, which is returned.
        fun press(i: Int): Intent? {
            nm.notify(7, n)
            val pi = n.actions[i].actionIntent
            if (pi.isBroadcast) { pi.send(); waitUntil("cancel") { shown(7) == null }; return null }
            val a = tap(pi)
            Robolectric.buildActivity(Class.forName(a.component!!.className).asSubclass(Activity::class.java), a).create()
            assertNull(shown(7))
            return started()
        }
        val inApp = press(0)!!
        assertEquals(MainActivity::class.java.name, inApp.component!!.className)
        assertEquals("/u", inApp.getStringExtra("url"))
        val browser = press(1)!!
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://market.example/x", browser.dataString)
        press(2)
        // Each pressed action reports an event named by its lowercased type.
        listOf("url", "external_url", "button").forEach { awaitEvent(it, 7) }
    }
}
