// Stand-in for AdTrace's Android SDK (io.adtrace.sdk), which no package registry serves: only the
// members the app calls. It sends nothing anywhere; it keeps what it is handed (config, events,
// push token, lifecycle calls) in memory, where a run can read it back, and reports an organic
// attribution (no campaign).
package io.adtrace.sdk

import android.content.Context
import android.net.Uri
import java.util.UUID

enum class LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT, SUPPRESS }

fun interface OnDeeplinkResponseListener {
    /** Returns whether the SDK should open the deferred deep link itself. */
    fun launchReceivedDeeplink(deeplink: Uri): Boolean
}

class AdTraceConfig(val context: Context, val appToken: String, val environment: String) {
    var appSecret: List<Long>? = null
        private set
    var logLevel: LogLevel = LogLevel.INFO
        private set
    var deeplinkListener: OnDeeplinkResponseListener? = null
        private set

    fun setAppSecret(id: Long, info1: Long, info2: Long, info3: Long, info4: Long) {
        appSecret = listOf(id, info1, info2, info3, info4)
    }

    fun setLogLevel(level: LogLevel) {
        logLevel = level
    }

    fun setOnDeeplinkResponseListener(listener: OnDeeplinkResponseListener) {
        deeplinkListener = listener
    }
}

class AdTraceEvent(val eventToken: String)

class AdTraceAttribution(
    val adid: String?,
    val network: String?,
    val trackerName: String?,
    val trackerToken: String?,
) {
    val adgroup: String? = null
    val campaign: String? = null
    val clickLabel: String? = null
    val creative: String? = null
}

object AdTrace {
    @JvmStatic var config: AdTraceConfig? = null
    @JvmStatic val events: MutableList<AdTraceEvent> = mutableListOf()
    @JvmStatic var pushToken: String? = null
    @JvmStatic var resumed = false
    private val adid = UUID.randomUUID().toString()

    @JvmStatic fun onCreate(config: AdTraceConfig) {
        this.config = config
    }

    @JvmStatic fun onResume() {
        resumed = true
    }

    @JvmStatic fun onPause() {
        resumed = false
    }

    @JvmStatic fun trackEvent(event: AdTraceEvent) {
        events.add(event)
    }

    @JvmStatic fun setPushToken(token: String, context: Context) {
        pushToken = token
    }

    @JvmStatic fun getAttribution(): AdTraceAttribution =
        AdTraceAttribution(adid, "Organic", "Organic", config?.appToken)
}
