/*
 * Hosts a wallet web app inside a single WebView and bridges it to Android. Startup installs the
 * splash screen, configures the WebView, its clients and cookies, and starts the AdTrace and
 * AppMetrica SDKs. It then resolves a gateway host through GatewayManager and loads the router
 * page, with query parameters built from the launch or notification intent. The page talks back
 * through the object registered as App; those calls run on the WebView's bridge thread and answer
 * asynchronously through sendEvent, which posts window.AppView.dispatch calls to the UI thread.
 * Load failures on the router path step through untried gateways before showing a bundled error
 * page, and onPause captures web storage and cookies for the current gateway.
 */
package app.renrinor

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.ContactsContract
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS
import androidx.biometric.BiometricPrompt
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.splashscreen.SplashScreen
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.adtrace.sdk.AdTrace
import io.adtrace.sdk.AdTraceConfig
import io.adtrace.sdk.AdTraceEvent
import io.adtrace.sdk.LogLevel
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig
import io.appmetrica.analytics.DeferredDeeplinkListener
import io.appmetrica.analytics.StartupParamsCallback
import io.appmetrica.analytics.profile.Attribute
import io.appmetrica.analytics.profile.UserProfile
import java.net.URLEncoder
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Nullable only until onCreate assigns it from the layout; the clients, lifecycle callbacks
     * and bridge all reach the view through this field.
     */
    private var webView: WebView? = null
    /**
     * Theme name sent in the router query and the error page URL; it starts as dark and becomes
     * whatever string the page last passed to setTheme.
     */
    private var theme = THEME_DARK
    /**
     * Built while the activity is constructed, with this activity as its context, so the casts to
     * MainActivity inside the bridge hold; the same instance is registered with the WebView and
     * used from native code to push events.
     */
    var webViewInterface = WebAppInterface(this)
    /**
     * Written by the AdTrace and AppMetrica deferred-deeplink callbacks, the later one overwriting
     * the earlier, and read only when the page calls ready.
     */
    var deferredDeeplink: String? = null
    /**
     * Host part of every app URL: replaced by GatewayManager's preferred and resolved values in
     * onCreate, and by the next untried host in showError.
     */
    private var currentGateway: String = "wallet.example"
    /**
     * Hosts that already failed on the router path in this activity instance; entries are only
     * added, and nextUntried is given this set to skip them.
     */
    private val triedGateways = mutableSetOf<String>()
    /**
     * Set from WebStorageMirror.install; while false, onPageStarted calls hydrateFallback for
     * every page on a gateway host.
     */
    private var docStartSupported = false

    /**
     * Called from the bridge thread through setTheme, so the change is posted to the UI thread. A
     * light bar appearance means dark icons, hence the inversion: a dark theme asks for light
     * icons.
     */
    private fun setThemeVariables(isDark: Boolean) {
        runOnUiThread {
            val insetsController = WindowInsetsControllerCompat(window, window.decorView)
            insetsController.isAppearanceLightStatusBars = !isDark
            insetsController.isAppearanceLightNavigationBars = !isDark
        }
    }

    companion object {
        private const val TAG_WEBVIEW = "WEBVIEW"
        private const val TAG_CONNECTION = "CONNECTION"
        private const val TAG_DEEPLINK = "DEEPLINK"
        private const val TAG_NOTIFICATION = "NOTIFICATION"
        /**
         * Preferences file for native flags and the FCM token; PREF_WEB holds the page's key-value
         * storage instead.
         */
        private const val PREF_MAIN = "MAIN_PREF"
        private const val PREF_WEB = "WEB"
        /**
         * Path of the router page; showError switches gateway only for failures whose path equals
         * it.
         */
        private const val WEB_PATH = "/twa-router"
        private const val ERROR_URL = "file:///android_asset/error/index.html"
        /**
         * Request codes route permission and chooser results back to onRequestPermissionsResult
         * and onActivityResult.
         */
        private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1001
        private const val CAMERA_PERMISSION_REQUEST_CODE = 1002
        private const val CONTACTS_PERMISSION_REQUEST_CODE = 1003
        private const val QUERY_MARKET = "market"
        private const val QUERY_DEEPLINK = "deeplink"
        private const val QUERY_APP_VERSION = "appVersion"
        private const val QUERY_THEME = "theme"
        private const val QUERY_NOTIFICATION_URL = "notificationUrl"
        private const val THEME_LIGHT = "light"
        private const val THEME_DARK = "dark"
        private const val THEME_AUTO = "auto"
        private const val EXTRA_NOTIFICATION_PAYLOAD = "notification_payload"
        private const val ACTION_NOTIFICATION_CLICKED = "app.renrinor.NOTIFICATION_CLICKED"
        /**
         * Sentinel shared with the page: writing it deletes a key, and reading a missing key
         * returns it.
         */
        private const val STORAGE_NULL_VALUE = "__:NULL:__"
        private const val PREF_CAMERA_REQUESTED = "camera-already-requested"
        private const val PREF_CONTACTS_REQUESTED = "contacts-already-requested"
        private const val PREF_NOTIFICATIONS_REQUESTED = "notifications-already-requested"
        private const val ADTRACE_APP_TOKEN = "YOUR_ADTRACE_APP_TOKEN"
        private const val APPMETRICA_API_KEY = "00000000-0000-0000-0000-000000000000"
        private const val FILE_CHOOSER_REQUEST_CODE = 1004
        /**
         * Durations in milliseconds, used both as one-shot lengths and as on-segments in the
         * waveforms of vibrate.
         */
        private const val VIBRATION_LIGHT = 20L
        private const val VIBRATION_MEDIUM = 50L
        private const val VIBRATION_HEAVY = 100L
        private const val VIBRATION_SOFT = 40L
        private const val VIBRATION_RIGID = 80L
        /**
         * Hosts kept inside the WebView and allowed to ask for capture permissions; any other host
         * is handed to an external app.
         */
        private val WEB_VIEW_DOMAINS = setOf(
            "portal.wallet.example",
            "chat.wallet.example",
            "wallet.example",
            "staging.wallet.example"
        )
    }


    /**
     * Pending file-chooser answer; each path that answers it also resets it to null, so a callback
     * is answered once.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Page capture request waiting on the runtime permission dialog; answerPermissionRequest takes
     * it and clears the field.
     */
    private var pendingPermissionRequest: PermissionRequest? = null

    /**
     * Splash condition polled by the splash screen: it keeps the splash visible until setReady
     * runs, which happens when the page calls App.ready.
     */
    class KeepOnScreen : SplashScreen.KeepOnScreenCondition {
        private var ready = false
        override fun shouldKeepOnScreen(): Boolean {
            return this.ready.not()
        }

        fun setReady() {
            ready = true
        }
    }

    private val keepSplashOnScreen = KeepOnScreen()

    /**
     * Walks WebView history first. With no history left it disables itself and re-dispatches back,
     * so the next handler, normally the activity's default, runs; onResume enables it again for
     * the next visit.
     */
    private val webViewBackCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val view = webView
            if (view != null && view.canGoBack()) {
                view.goBack()
            } else {
                this.isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    /**
     * A getter rather than a stored value, so it follows every gateway switch.
     */
    private val webUrl get() = "https://$currentGateway"

    /**
     * URL-encodes each key and value and joins the pairs with ampersands in map order, e.g. market
     * to website and theme to dark gives market=website&theme=dark; an empty map gives an empty
     * string.
     */
    private fun buildQueryString(dataMap: Map<String, String>): String {
        return dataMap.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }
    }

    /**
     * The deeplink is Base64-encoded with DEFAULT flags, which wrap lines and end with a newline,
     * so buildQueryString percent-escapes those newlines along with any plus, slash or equals
     * sign. A null URI sends an empty deeplink value.
     */
    private fun getWebViewQuery(deepLink: Uri?): String {
        val params = mapOf(
            QUERY_MARKET to "website",
            QUERY_DEEPLINK to (deepLink?.toString()?.toByteArray()?.let {
                Base64.encodeToString(
                    it,
                    Base64.DEFAULT
                )
            } ?: ""),
            QUERY_APP_VERSION to getAppVersion(),
            QUERY_THEME to theme
        )
        return buildQueryString(params)
    }

    /**
     * Only an explicit night mode counts as dark; undefined and any unexpected value read as
     * light.
     */
    fun isDarkTheme(): Boolean {
        val uiMode = resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK)
        return when (uiMode) {
            Configuration.UI_MODE_NIGHT_YES -> true
            Configuration.UI_MODE_NIGHT_NO -> false
            Configuration.UI_MODE_NIGHT_UNDEFINED -> false
            else -> false
        }
    }


    /**
     * The splash screen is installed before super.onCreate, as the splash library requires, and
     * edge-to-edge is set up before the content view. The WebView gets its settings, clients,
     * bridge and cookie policy before any URL loads; loading itself waits for the gateway resolve
     * callback at the end.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen().setKeepOnScreenCondition(keepSplashOnScreen)
        enableEdgeToEdge(
            SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
            SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and up this stops the system from drawing a contrast scrim behind the
            // transparent navigation bar.
            window.isNavigationBarContrastEnforced = false
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webview)
        // JavaScript and DOM storage are needed by the page and the App bridge; mixed content is
        // blocked in every case.
        webView?.settings!!.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView?.isVerticalScrollBarEnabled = false
        webView?.webViewClient = AndroidWebView()
        webView?.webChromeClient = AndroidChromeWebView()
        // Registered with the activity as lifecycle owner, so the callback is active only while
        // the activity is started.
        onBackPressedDispatcher.addCallback(this, webViewBackCallback)
        setThemeVariables(isDarkTheme())
        // Registered during onCreate, before the activity starts; the photo picker returns one URI
        // or null, and either way the pending chooser callback is answered and cleared.
        val pickMediaLauncher =
            registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
                if (uri != null) {
                    filePathCallback?.onReceiveValue(arrayOf(uri))
                } else {
                    filePathCallback?.onReceiveValue(null)
                }
                filePathCallback = null
            }
        // The page reaches this object as window.App; only methods annotated with
        // JavascriptInterface are visible to it.
        webView?.addJavascriptInterface(webViewInterface, "App")
        webView?.settings?.domStorageEnabled = true
        // The returned flag decides whether storage is restored at document start or through
        // hydrateFallback in onPageStarted.
        webView?.let { docStartSupported = WebStorageMirror.install(it) }
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView, so it needs the view instance.
        webView?.let { CookieManager.getInstance().setAcceptThirdPartyCookies(it, true) }
        // Assigning webChromeClient replaces any client set earlier, so this object handles the
        // page's capture and file-chooser requests.
        webView?.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Only the app's own pages may ask, and they get what the user has granted the app.
                if (request.origin.scheme != "https" || request.origin.host !in WEB_VIEW_DOMAINS) {
                    request.deny()
                    return
                }
                // The request waits here while requestCameraPermission records the ask and shows
                // the dialog when camera is missing. If camera is already granted it is answered
                // at once; otherwise onRequestPermissionsResult answers it.
                pendingPermissionRequest = request
                webViewInterface.requestCameraPermission()
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                ) answerPermissionRequest()
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Kept so the media picker callback or onActivityResult can answer it later.
                this@MainActivity.filePathCallback = filePathCallback

                val mimeTypes: Array<String> = if (fileChooserParams?.acceptTypes.isNullOrEmpty()) {
                    arrayOf("*/*")
                } else {
                    fileChooserParams?.acceptTypes ?: arrayOf("*/*")
                }

                val mimeType = if (mimeTypes.isNotEmpty() && mimeTypes[0].isNotEmpty()) {
                    mimeTypes[0]
                } else {
                    "*/*"
                }

                // The photo picker shows only images and videos; other types go to the file chooser.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    (mimeType.startsWith("image/") || mimeType.startsWith("video/"))
                ) {
                    val pickMediaRequest = PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.SingleMimeType(mimeType))
                        .build()
                    pickMediaLauncher.launch(pickMediaRequest)
                } else {
                    // The system chooser allows several files; they come back as clip data in
                    // onActivityResult.
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = mimeType
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    startActivityForResult(
                        Intent.createChooser(intent, "Select File"),
                        FILE_CHOOSER_REQUEST_CODE
                    )
                }

                // Returning true tells the WebView this callback will be answered later.
                return true
            }
        }
        val adTraceConfig =
            AdTraceConfig(this, ADTRACE_APP_TOKEN, adtraceEnv)
        adTraceConfig.setAppSecret(adTraceSignature[0].toLong(), adTraceSignature[1].toLong(), adTraceSignature[2].toLong(), adTraceSignature[3].toLong(), adTraceSignature[4].toLong())
        adTraceConfig.setLogLevel(LogLevel.VERBOSE)
        // The deferred link is only stored here; it reaches the page when the page calls ready.
        adTraceConfig.setOnDeeplinkResponseListener { deeplink ->
            Log.d(TAG_DEEPLINK, "deferred deeplink received $deeplink")
            deferredDeeplink = deeplink.toString()
            return@setOnDeeplinkResponseListener false
        }
        // Starts AdTrace with this config; pause and resume are reported from onPause and
        // onResume.
        AdTrace.onCreate(adTraceConfig)
        val config = AppMetricaConfig.newConfigBuilder(APPMETRICA_API_KEY)
            .withLogs()

            .build()

        AppMetrica.activate(this, config)
        AppMetrica.enableActivityAutoTracking(application)
        webView?.let { AppMetrica.initWebViewReporting(it) }

        val userProfile = UserProfile.newBuilder()
            .apply(Attribute.customString("store").withValue("website"))
            .build()

        AppMetrica.reportUserProfile(userProfile)
        // A second source of deferred deeplinks; whichever callback fires last decides the value
        // in deferredDeeplink.
        AppMetrica.requestDeferredDeeplink(object : DeferredDeeplinkListener {
            override fun onDeeplinkLoaded(deeplink: String) {
                Log.i(TAG_DEEPLINK, "deeplink = $deeplink")
                deferredDeeplink = deeplink
            }

            override fun onError(error: DeferredDeeplinkListener.Error, referrer: String?) {
                Log.i(
                    TAG_DEEPLINK,
                    "Error: ${error.description}, unparsed referrer: $referrer"
                )
            }
        })
        // The identifiers go to the page as an appmetrica_information event; when result is null,
        // both fields hold the text null inside the JSON string.
        AppMetrica.requestStartupParams(
            this,
            object : StartupParamsCallback {
                override fun onReceive(result: StartupParamsCallback.Result?) {
                    webViewInterface.sendEvent(
                        "appmetrica_information",
                        "{\"uuid\": \"${result?.uuid}\", \"deviceId\": \"${result?.deviceId}\"}"
                    )
                }

                override fun onRequestError(
                    reason: StartupParamsCallback.Reason,
                    result: StartupParamsCallback.Result?
                ) {
                    Log.e("AppMetricaStartupParams", "failed to get startup params")
                }
            },
            listOf("appmetrica_uuid", "appmetrica_device_id", "appmetrica_device_id_hash")
        )
        AppMetrica.reportEvent("open_app", "{\"store\":\"website\", \"version\":\"${getAppVersion()}\"}")

        // Start from the preferred gateway, then load once a reachable one is resolved.
        currentGateway = GatewayManager.preferred(this)
        // The callback body is posted to the UI thread because it touches the WebView; no app URL
        // loads until it fires.
        GatewayManager.resolve(this) { gateway ->
            runOnUiThread {
                currentGateway = gateway
                handleNotificationClick(intent)
            }
        }
    }

    /**
     * Shared by launch and onNewIntent. A click intent with a payload is reported to analytics
     * unless the payload has noTrack set to true; parse errors are logged and do not stop
     * navigation. A non-empty url extra wins; otherwise the intent's data URI, possibly null,
     * becomes the deeplink for loadApplication.
     */
    private fun handleNotificationClick(intent: Intent?) {
        Log.d(TAG_NOTIFICATION, "handleNotificationClick $intent")
        if (intent?.action == ACTION_NOTIFICATION_CLICKED) {
            intent?.getStringExtra(EXTRA_NOTIFICATION_PAYLOAD)?.let { payloadJson ->
                try {
                    val payload = JSONObject(payloadJson)
                    val noTrack = payload.optBoolean("noTrack", false)
                    
                    if (!noTrack) {
                        val notificationPayload = NotificationPayload.fromMapString(payloadJson)
                        AnalyticsUtils.sendNotificationEvent("CLICKED", notificationPayload, getAppVersion())
                    }
                } catch (e: Exception) {
                    Log.e(TAG_NOTIFICATION, "Error parsing notification payload", e)
                }
            }
        }
        
        val notificationUrl = intent?.getStringExtra("url")
        if (!notificationUrl.isNullOrEmpty()) {
            Log.i(TAG_NOTIFICATION, "Opening with notification URL: $notificationUrl")
            navigateToNotificationUrl(notificationUrl)
        } else {
            loadApplication(intent?.data)
        }
    }

    /**
     * setIntent keeps the activity's intent current, so later reads, such as the gateway retry in
     * showError, use this intent's data.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleNotificationClick(intent)
    }

    private fun loadApplication(uri: Uri?) {
        CookieMirror.hydrate(this, currentGateway)
        val url = "$webUrl$WEB_PATH?${getWebViewQuery(uri)}"
        Log.i(TAG_WEBVIEW, "web-view url is $url")
        webView?.loadUrl(url)
    }

    /**
     * When the WebView already shows a page of the current gateway, navigation happens in-page
     * through AppView.navigateToUrl or a location change, without reloading. Otherwise the router
     * loads afresh with the URL Base64-encoded in notificationUrl and an empty deeplink.
     */
    private fun navigateToNotificationUrl(notificationUrl: String) {
        if (webView?.url != null && webView?.url?.startsWith(webUrl) == true) {
            // The URL is passed as a quoted JS string literal.
            val quotedUrl = JSONObject.quote(notificationUrl)
            webView?.evaluateJavascript("""
                (function() {
                    if (window.AppView && window.AppView.navigateToUrl) {
                        window.AppView.navigateToUrl($quotedUrl);
                    } else if (window.location) {
                        window.location.href = $quotedUrl;
                    }
                })();
                """.trimIndent(), null)
        } else {
            val encodedUrl = Base64.encodeToString(
                notificationUrl.toByteArray(),
                Base64.DEFAULT
            )
            
            val params = mapOf(
                QUERY_MARKET to "website",
                QUERY_DEEPLINK to "",
                QUERY_APP_VERSION to getAppVersion(),
                QUERY_THEME to theme,
                QUERY_NOTIFICATION_URL to encodedUrl
            )
            val queryString = buildQueryString(params)

            CookieMirror.hydrate(this, currentGateway)
            val url = "$webUrl$WEB_PATH?$queryString"
            Log.i(TAG_WEBVIEW, "Loading with notification URL: $url")
            webView?.loadUrl(url)
        }
    }

    /**
     * Gives v followed by the version name, e.g. version name 1.2.0 gives v1.2.0; if the package
     * lookup fails, v0.0.1.
     */
    private fun getAppVersion(): String {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            "v" + packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "v0.0.1"
        }
    }

    /**
     * longVersionCode exists from API 28, so older devices and lookup failures report 0.
     */
    private fun getAppVersionCode(): Long {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                0L
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            0L
        }
    }

    /**
     * Web storage and cookies of the current gateway are saved whenever the activity leaves the
     * foreground; flush then writes the cookie store to persistent storage.
     */
    override fun onPause() {
        super.onPause()
        AdTrace.onPause()

        WebStorageMirror.capture(webView)
        CookieMirror.capture(this, currentGateway)
        CookieManager.getInstance().flush()
    }

    /**
     * Re-enables the back callback, which disables itself when history runs out.
     */
    override fun onResume() {
        super.onResume()
        AdTrace.onResume()
        webViewBackCallback.isEnabled = true
    }

    /**
     * Answers the chooser started with FILE_CHOOSER_REQUEST_CODE. Several picks arrive as clip
     * data, which is checked first; a single pick arrives as data. Cancel or an empty result
     * answers null, and the callback is cleared either way.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            var results: Array<Uri>? = null
            if (data != null && resultCode == RESULT_OK) {
                data.clipData?.let { clipData ->
                    results = Array(clipData.itemCount) { i ->
                        clipData.getItemAt(i).uri
                    }
                } ?: data.data?.let { uri ->
                    results = arrayOf(uri)
                }
            }
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        }
    }

    /**
     * A notification result pushes a fresh status event to the page; a camera result answers any
     * waiting page capture request.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            webViewInterface.requestNotificationPermissionStatus()
        }
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            answerPermissionRequest()
        }
    }

    /** Grants the waiting page request the capture resources whose permission the app holds. */
    private fun answerPermissionRequest() {
        val request = pendingPermissionRequest ?: return
        pendingPermissionRequest = null
        // Keeps only video and audio capture resources whose runtime permission is granted; other
        // kinds are dropped. For example a request for video and audio with only camera granted
        // gets video alone, and with neither granted the request is denied.
        val granted = request.resources.filter {
            val permission = when (it) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                else -> return@filter false
            }
            ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        }
        if (granted.isEmpty()) request.deny() else request.grant(granted.toTypedArray())
    }

    /**
     * The WebView's back-forward list is stored in the same bundle and brought back in
     * onRestoreInstanceState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView?.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView?.restoreState(savedInstanceState)
    }

    private inner class AndroidChromeWebView : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            Log.e("FileChooser", "user click on file chooser!")
            if (this@MainActivity.filePathCallback != null) {
                this@MainActivity.filePathCallback!!.onReceiveValue(null)
            }
            this@MainActivity.filePathCallback = filePathCallback

            // Create Intent to receive result
            val intent = fileChooserParams.createIntent()
            try {
                Log.e("FileChooser", "Starting activity for result")
                startActivityForResult(intent, 1)
            } catch (e: ActivityNotFoundException) {
                Log.e("FileChooser", "Activity not found for file chooser", e)
                this@MainActivity.filePathCallback = null
                return false
            }
            return true
        }
    }

    /**
     * Handles page lifecycle, load errors and link routing for the app WebView.
     */
    private inner class AndroidWebView : WebViewClient() {
        /**
         * Without document-start support, each page on a gateway host gets its storage hydrated
         * here as it begins loading.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            if (!docStartSupported && GatewayManager.ALL.contains(Uri.parse(url).host)) {
                WebStorageMirror.hydrateFallback(view)
            }
        }

        /**
         * A page that finishes on the current gateway marks that gateway as working through
         * GatewayManager.persist.
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            val host = Uri.parse(url).host
            if (host == currentGateway) {
                GatewayManager.persist(this@MainActivity, currentGateway)
            }

            // Adds navigator.share only where the browser has none; it forwards text and title to
            // App.share, and a share without text does nothing.
            val injectScript = """
            (function() {
                if (typeof navigator.share === 'undefined') {
                    navigator.share = function(data) {
                        if (data && data.text) {
                            App.share(data.text, data.title || "");
                        }
                    };
                }
            })();
        """.trimIndent()

            view.evaluateJavascript(injectScript, null)
        }

        /**
         * Only failures on the router path change gateway; other failing requests are logged and
         * ignored. Each failure adds the current host to triedGateways and reloads on the next
         * untried one; when none remains, the bundled error page opens with theme, version and
         * error text in its query.
         */
        private fun showError(url: Uri, error: String) {
            Log.w(TAG_CONNECTION, "error on $url ${url.path} $error")
            if (url.path != WEB_PATH) return

            val nextGateway = GatewayManager.nextUntried(currentGateway, triedGateways)
            if (nextGateway != null) {
                Log.w(TAG_CONNECTION, "gateway $currentGateway failed, switching to $nextGateway")
                triedGateways.add(currentGateway)
                currentGateway = nextGateway
                loadApplication(intent?.data)
            } else {
                Log.e(TAG_CONNECTION, "all gateways failed on $url $error")
                webView?.loadUrl("$ERROR_URL?theme=$theme&version=${getAppVersion()}&error=$error")
            }
        }

        @Deprecated("For Android below API 23")
        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            showError(Uri.parse(failingUrl), description)
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            showError(request.url, error.description.toString())
        }

        /**
         * An SSL error enters the same gateway fallback as a load error, keyed on the error's URL.
         */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            showError(Uri.parse(error.url), error.primaryError.toString())
        }

        /**
         * Hosts in WEB_VIEW_DOMAINS stay in the WebView; any other host, a null host included,
         * opens through an ACTION_VIEW intent and the WebView load is cancelled.
         */
        private fun shouldOverrideUrlLoading(view: WebView, uri: Uri): Boolean {
            val domain = uri.host
            return if (domain in WEB_VIEW_DOMAINS) {
                false
            } else {
                view.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                true
            }
        }

        /**
         * Both overrides forward to the shared Uri version above.
         */
        @RequiresApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            return shouldOverrideUrlLoading(view, request.url)
        }

        @Deprecated("Android versions below API 24 (Nougat)")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return shouldOverrideUrlLoading(view, Uri.parse(url))
        }
    }

    /**
     * Bridge seen by the page as window.App. Its JavascriptInterface methods run on a WebView
     * background thread, so view work is posted with runOnUiThread, and calls that need an answer
     * return nothing and reply through sendEvent.
     */
    @Suppress("UNUSED")
    inner class WebAppInterface(var context: Context) {
        private fun hasContactReadPermission(): Boolean {
            return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED
        }

        private fun hasCameraPermission(): Boolean {
            return ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        }

        private fun hasNotificationPermission(): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            } else {
                NotificationManagerCompat.from(context).areNotificationsEnabled()
            }
        }

        /**
         * Converts physical pixels to CSS pixels by dividing by density and truncating, e.g. 70 px
         * at density 2.75 gives 25.
         */
        private fun pxToCss(density: Float, pixels: Int): Int {
            return (pixels / density).toInt()
        }

        /**
         * Callable from any thread because the call is posted to the UI thread. A null payload
         * reaches the page as the string null, since toString runs before quoting.
         */
        fun sendEvent(name: String, data: String?) {
            runOnUiThread {
                // The payload is passed as a quoted JS string literal.
                webView?.evaluateJavascript("window.AppView.dispatch('$name', ${JSONObject.quote(data.toString())})") {}
            }
        }

        /**
         * Releases the splash screen, then sends the stored deferred deeplink when one is present.
         */
        @JavascriptInterface
        fun ready() {
            keepSplashOnScreen.setReady()
            deferredDeeplink?.also {
                sendEvent("deferred-deeplink", it)
            }
        }

        @JavascriptInterface
        fun readClipboard() {
            // Reads the first clip item as text, coercing items that are not plain text. A value
            // starting with data: reports its media type, e.g. data:image/png;base64,... gives
            // image/png; anything else reports text/plain. With an empty clipboard the data key is
            // left out, since a null put removes it.
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = if (clipboard.hasPrimaryClip()) {
                if (clipboard.primaryClipDescription!!.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    clipboard.primaryClip!!.getItemAt(0).text
                } else {
                    clipboard.primaryClip!!.getItemAt(0)
                        .coerceToText(context).toString()
                }
            } else null
            val json = JSONObject()
            var type = "text/plain"
            if (clipData != null && clipData.toString().startsWith("data:")) {
                type = clipData.toString().split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                    .split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
            }
            json.put("type", type)
            json.put("data", clipData?.toString())
            sendEvent("clipboard-read-data", json.toString())
        }

        @JavascriptInterface
        fun reload() {
            // Restarts the app by finishing this instance and starting a fresh one, with animation
            // turned off both on the intent and for the transition.
            val intent = Intent(this@MainActivity, MainActivity::class.java)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_ANIMATION
            )
            finish()
            startActivity(intent)
            overridePendingTransition(0, 0)
        }

        @JavascriptInterface
        fun requestFcmToken() {
            val mySharedPreferences = this@MainActivity.getSharedPreferences(
                PREF_MAIN,
                Context.MODE_PRIVATE
            )
            // Replies with the token stored under fcm-token, or the string null when none is
            // stored.
            val fcmToken = mySharedPreferences.getString("fcm-token", null)
            sendEvent("fcm-token", fcmToken)
        }

        @JavascriptInterface
        fun setTheme(newTheme: String) {
            // The raw value is kept for later URLs; dark and light force the bar style, and any
            // other value, such as auto, follows the system night mode.
            this@MainActivity.theme = newTheme
            when (this@MainActivity.theme) {
                THEME_DARK -> this@MainActivity.setThemeVariables(true)
                THEME_LIGHT -> this@MainActivity.setThemeVariables(false)
                else -> this@MainActivity.setThemeVariables(this@MainActivity.isDarkTheme())
            }
        }

        @JavascriptInterface
        fun identifyUser(userId: String) {
            AppMetrica.setUserProfileID(userId)
        }

        @JavascriptInterface
        fun requestTrackerAttribution() {
            // Copies AdTrace's current attribution fields into one attribution-information event,
            // tagged with the website market.
            val attribution = AdTrace.getAttribution()
            val eventJson = JSONObject()
            eventJson.put("market", "website")
            eventJson.put("adid", attribution.adid)
            eventJson.put("adgroup", attribution.adgroup)
            eventJson.put("network", attribution.network)
            eventJson.put("campaign", attribution.campaign)
            eventJson.put("clickLabel", attribution.clickLabel)
            eventJson.put("creative", attribution.creative)
            eventJson.put("trackerName", attribution.trackerName)
            eventJson.put("trackerToken", attribution.trackerToken)
            sendEvent("attribution-information", eventJson.toString())
        }

        @JavascriptInterface
        fun sendAdtraceEvent(eventToken: String) {
            AdTrace.trackEvent(AdTraceEvent(eventToken))
        }

        @JavascriptInterface
        fun requestNotificationPermissionStatus() {
            sendEvent("notification-status", hasNotificationPermission().toString())
        }

        @JavascriptInterface
        fun requestCameraPermissionStatus() {
            sendEvent("camera-status", hasCameraPermission().toString())
        }

        @JavascriptInterface
        fun requestContactsPermissionStatus() {
            sendEvent("contacts-status", hasContactReadPermission().toString())
        }

        @JavascriptInterface
        fun requestCanAskNotificationPermission() {
            // True only while the permission is missing and requestNotificationPermission has
            // never run.
            val notificationsRequested = this@MainActivity.getSharedPreferences(
                PREF_MAIN,
                Context.MODE_PRIVATE
            ).getBoolean(PREF_NOTIFICATIONS_REQUESTED, false)
            sendEvent(
                "can-ask-notification",
                (hasNotificationPermission() || notificationsRequested).not().toString()
            )
        }

        @JavascriptInterface
        fun setSecureStorage(key: String, value: String) {
            val preferences =
                this@MainActivity.getSharedPreferences(PREF_WEB, Context.MODE_PRIVATE)
            // Writing the null sentinel removes the key instead of storing it; apply saves in the
            // background.
            when (value) {
                STORAGE_NULL_VALUE -> {
                    preferences.edit().remove(key).apply()
                }
                else -> {
                    preferences.edit().putString(key, value).apply()
                }
            }
        }

        @JavascriptInterface
        fun getSecureStorage(key: String) {
            val preferences =
                this@MainActivity.getSharedPreferences(PREF_WEB, Context.MODE_PRIVATE)
            // Replies with key, the :|: separator and the value, e.g. key pin with no stored value
            // gives pin:|: followed by the null sentinel.
            sendEvent("storage", key + ":|:" + preferences.getString(key, STORAGE_NULL_VALUE))
        }

        /**
         * Returns its result directly instead of through an event.
         */
        @JavascriptInterface
        fun getSharedWebStore(): String =
            WebStorageMirror.read(context)

        @JavascriptInterface
        fun setSharedWebStore(json: String) =
            WebStorageMirror.write(context, json)

        @JavascriptInterface
        fun openBrowserTab(url: String, color: String) {
            val builder = CustomTabsIntent.Builder()
            // color must be a string Color.parseColor accepts, such as #RRGGBB; otherwise it
            // throws before the tab opens.
            builder.setToolbarColor(Color.parseColor(color))
            builder.setShowTitle(true)
            val customTabsIntent: CustomTabsIntent = builder.build()
            customTabsIntent.launchUrl(context, url.toUri())
        }

        @JavascriptInterface
        fun requestCanAskCameraPermission() {
            // Depends only on whether camera is already granted; the stored requested flag is not
            // read.
            sendEvent("can-ask-camera", hasCameraPermission().not().toString())
        }

        @JavascriptInterface
        fun requestCanAskContactsPermission() {
            val contactsRequested = this@MainActivity.getSharedPreferences(
                PREF_MAIN,
                Context.MODE_PRIVATE
            ).getBoolean(PREF_CONTACTS_REQUESTED, false)
            sendEvent(
                "can-ask-contacts",
                (hasContactReadPermission() || contactsRequested).not().toString()
            )
        }

        @JavascriptInterface
        fun requestNotificationPermission() {
            // The requested flag is stored first so requestCanAskNotificationPermission turns
            // false. A dialog appears only on API 33 and up when the permission is missing, and
            // its answer arrives in onRequestPermissionsResult.
            this@MainActivity.getSharedPreferences(
                PREF_MAIN,
                Context.MODE_PRIVATE
            ).edit()
                .putBoolean(PREF_NOTIFICATIONS_REQUESTED, true)
                .apply()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (this@MainActivity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    this@MainActivity.requestPermissions(
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        NOTIFICATION_PERMISSION_REQUEST_CODE
                    )
                }
            }
        }

        @JavascriptInterface
        fun close() {
            finish()
        }

        @JavascriptInterface
        fun getSafeAreaInsets() {
            // Replies top, left, right, bottom in CSS pixels, covering status bar, navigation bar
            // and cutout even while hidden; e.g. a 66 px top inset at density 2.75 with no others
            // gives 24,0,0,0. Without an activity or root insets it sends 0,0,0,0.
            val activity = context as? Activity
            if (activity == null) {
                sendEvent("safe-area-insets", "0,0,0,0")
                return
            }

            val rootView = activity.window.decorView
            val insets = ViewCompat.getRootWindowInsets(rootView)
            if (insets == null) {
                sendEvent("safe-area-insets", "0,0,0,0")
                return
            }

            val systemBars = insets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.statusBars() or
                        WindowInsetsCompat.Type.navigationBars() or
                        WindowInsetsCompat.Type.displayCutout()
            )

            val metrics = activity.resources.displayMetrics
            val density = metrics.density

            val top = pxToCss(density, systemBars.top)
            val right = pxToCss(density, systemBars.right)
            val bottom = pxToCss(density, systemBars.bottom)
            val left = pxToCss(density, systemBars.left)

            val resultString = "$top,$left,$right,$bottom"

            sendEvent("safe-area-insets", resultString)
        }

        @JavascriptInterface
        fun requestBiometricSupport() {
            // Checks weak biometrics, while requestBiometricPrompt requires strong, so a device
            // with only weak biometrics reports support here yet gets false from the prompt.
            val biometricManager = BiometricManager.from(context)
            sendEvent(
                "biometric-support",
                (biometricManager.canAuthenticate(BIOMETRIC_WEAK) == BIOMETRIC_SUCCESS).toString()
            )
        }

        @JavascriptInterface
        fun requestBiometricPrompt(
            title: String,
            subtitle: String,
            cancelText: String
        ) {
            // The prompt must be built and shown on the UI thread with the activity as host;
            // results go to BiometricResultCallback along with this bridge. Without strong
            // biometrics it replies false at once.
            runOnUiThread {
                val biometricManager = BiometricManager.from(context)
                if (biometricManager.canAuthenticate(BIOMETRIC_STRONG) != BIOMETRIC_SUCCESS) {
                    sendEvent("biometric-result", false.toString())
                    return@runOnUiThread
                }

                val executor: Executor = ContextCompat.getMainExecutor(context)
                val biometricPrompt =
                    BiometricPrompt(
                        this@MainActivity,
                        executor,
                        BiometricResultCallback(this)
                    )

                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setNegativeButtonText(cancelText)
                    .build()

                biometricPrompt.authenticate(promptInfo)
            }
        }

        @JavascriptInterface
        fun getDeviceInfo() {
            // Gathers app, build, system and screen details into one device-information event.
            val json = JSONObject()
            json.put("appVersionName", getAppVersion())
            json.put("appVersionCode", getAppVersionCode())
            json.put("theme", theme)
            
            json.put("manufacturer", Build.MANUFACTURER)
            json.put("model", Build.MODEL)
            json.put("device", Build.DEVICE)
            json.put("product", Build.PRODUCT)
            json.put("brand", Build.BRAND)
            json.put("hardware", Build.HARDWARE)
            json.put("id", Build.ID)

            json.put("androidVersion", Build.VERSION.RELEASE)
            json.put("sdkInt", Build.VERSION.SDK_INT)
            json.put("securityPatch", Build.VERSION.SECURITY_PATCH)

            json.put("buildNumber", Build.DISPLAY)
            json.put("androidId", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))

            // The advertising-ID lookup runs on the bridge thread rather than the UI thread; if it
            // throws, the gaid key is simply left out.
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                json.put("gaid", adInfo.id)
            } catch (e: Exception) {
               //ignored
            }

            val displayMetrics = context.resources.displayMetrics
            json.put("screenWidth", displayMetrics.widthPixels)
            json.put("screenHeight", displayMetrics.heightPixels)
            json.put("density", displayMetrics.density)
            json.put("densityDpi", displayMetrics.densityDpi)

            sendEvent(
                "device-information",
                json.toString()
            )
        }

    @JavascriptInterface
        fun vibrate(type: String) {
            // Unknown types and devices without a vibrator do nothing. Waveform timings alternate
            // off and on durations starting with off, and -1 plays once; for error that is 100 ms
            // on, 50 off, 100 on.
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (vibrator.hasVibrator()){
                when(type) {
                    "error" -> {
                        val timings = longArrayOf(0, VIBRATION_HEAVY, 50, VIBRATION_HEAVY)
                        vibrator.vibrate(VibrationEffect.createWaveform(timings, -1))
                    }
                    "success" -> {
                        val timings = longArrayOf(0, 30, VIBRATION_MEDIUM, 30)
                        vibrator.vibrate(VibrationEffect.createWaveform(timings, -1))
                    }
                    "warning" -> {
                        val timings = longArrayOf(0, VIBRATION_HEAVY, 50, VIBRATION_HEAVY, 50, VIBRATION_HEAVY)
                        vibrator.vibrate(VibrationEffect.createWaveform(timings, -1))
                    }
                    "light" -> vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_LIGHT, VibrationEffect.DEFAULT_AMPLITUDE))
                    "medium" -> vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MEDIUM, VibrationEffect.DEFAULT_AMPLITUDE))
                    "heavy" -> vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_HEAVY, VibrationEffect.DEFAULT_AMPLITUDE))
                    "rigid" -> vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_RIGID, 255))
                    "soft" -> vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_SOFT, 50))
                    "selection_change" -> vibrator.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE))
                }
            }
        }

        @JavascriptInterface
        fun share(text: String, title: String = "") {
            // Also reached from the navigator.share shim injected in onPageFinished; the title
            // extra is added only when non-empty.
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
                if (title.isNotEmpty()) {
                    putExtra(Intent.EXTRA_TITLE, title)
                }
            }
            context.startActivity(Intent.createChooser(intent, "Share via"))
        }

        @JavascriptInterface
        fun requestCameraPermission() {
            // Records the ask, then requests camera and microphone together only when camera is
            // missing; if camera is already granted no dialog shows, whatever the microphone
            // state.
            val editor = this@MainActivity.getSharedPreferences(PREF_MAIN, Context.MODE_PRIVATE)
                .edit()
            editor.putBoolean(PREF_CAMERA_REQUESTED, true).apply()
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    (context as MainActivity),
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                    CAMERA_PERMISSION_REQUEST_CODE
                )
            }
        }

        @JavascriptInterface
        fun requestContactsPermission() {
            // Records the ask and requests contacts access whether or not it is already granted.
            val editor = this@MainActivity.getSharedPreferences(PREF_MAIN, Context.MODE_PRIVATE)
                .edit()
            editor.putBoolean(PREF_CONTACTS_REQUESTED, true).apply()
            ActivityCompat.requestPermissions(
                (context as MainActivity),
                arrayOf(Manifest.permission.READ_CONTACTS),
                CONTACTS_PERMISSION_REQUEST_CODE
            )
        }

        @JavascriptInterface
        fun requestContactsCount() {
            val contactsUri: Uri = ContactsContract.Contacts.CONTENT_URI
            // Counts every contact row; a null cursor counts as 0.
            val cursor: Cursor? =
                context.contentResolver.query(contactsUri, null, null, null, null)
            sendEvent("contacts-count", (cursor?.use { it.count } ?: 0).toString())
        }


        @JavascriptInterface
        fun requestContacts(lastSyncTime: Long, pageSize: Int, offset: Int) {
            // Runs on a new thread because the work queries the provider once per contact;
            // sendEvent moves the reply back to the UI thread.
            Thread {
                val contacts = getUpdatedContactsPaginated(lastSyncTime, pageSize, offset)
                sendEvent("contacts", contacts.toString())
            }.start()
        }

        /**
         * Returns contacts updated after lastSyncTimestamp, oldest first, as contacts plus
         * lastUpdate. LIMIT and OFFSET are appended to the sort order so the provider pages the
         * query, e.g. page size 50 and offset 100 return the 101st to 150th matching contacts.
         */
        private fun getUpdatedContactsPaginated(
            lastSyncTimestamp: Long,
            pageSize: Int,
            offset: Int
        ): JSONObject {
            val response = JSONObject()
            val contentResolver = context.contentResolver

            val projection = arrayOf(
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP
            )

            val selection =
                "${ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP} > ?"
            val selectionArgs = arrayOf(lastSyncTimestamp.toString())
            val sortOrder = "${ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP} ASC LIMIT $pageSize OFFSET $offset"

            val cursor: Cursor? = contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder
            )

            // Newest timestamp in this page, or 0 when the page is empty; the page can pass it
            // back as the next lastSyncTime.
            var latestUpdate: Long = 0
            val contacts = JSONArray()

            cursor?.use {
                while (it.moveToNext()) {
                    val contact = JSONObject()
                    val contactId = it.getString(it.getColumnIndexOrThrow(ContactsContract.Contacts._ID))
                    val name = it.getString(
                        it.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)
                    )
                    val lastUpdated = it.getLong(
                        it.getColumnIndexOrThrow(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP)
                    )

                    latestUpdate = maxOf(latestUpdate, lastUpdated)

                    contact.put("id", contactId)
                    contact.put("displayName", name)
                    Log.i("CONTACT", "$contactId$name")

                    val phoneNumbers = JSONArray()
                    // A second query per contact collects every number stored for that contact ID,
                    // so a contact without numbers gets an empty array.
                    val phones = contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        arrayOf(contactId),
                        null
                    )

                    phones?.use { phoneCursor ->
                        while (phoneCursor.moveToNext()) {
                            val phone = phoneCursor.getString(
                                phoneCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
                            )
                            phoneNumbers.put(phone)
                        }
                    }

                    contact.put("phoneNumbers", phoneNumbers)
                    contacts.put(contact)
                }
            }

            response.put("contacts", contacts)
            response.put("lastUpdate", latestUpdate)


            return response
        }
    }
}
