/*
 * Reports notification events to a fixed endpoint. sendNotificationEvent builds a JSON body from
 * the event name and the payload's id, session and tokenId, then posts it from a new thread so the
 * caller never waits on the network. Each call opens its own connection with five-second connect
 * and read timeouts. The response code is only logged and is never returned.
 */
package app.renrinor

import android.util.Log

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

object AnalyticsUtils {
    private const val TAG = "AnalyticsUtils"
    private const val EVENT_URL = "https://portal.example/api/v1/notification/event"
    private const val CONTENT_TYPE_JSON = "application/json"
    private const val CONNECTION_TIMEOUT_MS = 5000
    private const val READ_TIMEOUT_MS = 5000

    /**
     * Posts the event on a background thread; a failure is only logged. appVersion is sent only
     * when given.
     */
    fun sendNotificationEvent(event: String, payload: NotificationPayload, appVersion: String? = null) {
        // The body is built on the caller's thread, so the payload fields are read before the
        // background thread starts.
        val json = JSONObject().apply {
            put("event", event)
            put("id", payload.id)
            put("session", payload.session)
            put("tokenId", payload.tokenId)
            appVersion?.let { put("appVersion", it) }
        }
        Thread {
            try {
                (URL(EVENT_URL).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = CONNECTION_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    setRequestProperty("Content-Type", CONTENT_TYPE_JSON)
                    doOutput = true
                    // doOutput must be set before outputStream is opened. Reading responseCode on
                    // the next line completes the request and waits for the reply.
                    outputStream.use { it.write(json.toString().toByteArray()) }
                    Log.d(TAG, "Notification event $event sent, response: $responseCode")
                    disconnect()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send notification event $event", e)
            }
        }.start()
    }
}
