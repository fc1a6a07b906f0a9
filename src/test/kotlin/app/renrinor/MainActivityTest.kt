/*
 * Robolectric tests that drive MainActivity from outside. Each test launches the activity with an
 * intent and waits until the WebView has loaded a gateway URL. It then plays the page's part by
 * calling the JavaScript bridge, the WebViewClient and WebChromeClient callbacks, and the
 * activity's permission results. Replies to the page are read from the last evaluated
 * window.AppView.dispatch call, so each check sees only the newest message.
 */
package app.renrinor

import android.Manifest.permission.*
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.core.view.WindowInsetsControllerCompat
import io.adtrace.sdk.AdTrace
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * Lets a test pass any WebAppInterface call as a lambda, so ev and perm can run a bridge method
 * and then read the reply.
 */
private typealias Bridge = MainActivity.WebAppInterface.() -> Unit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var ctl: ActivityController<MainActivity>
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are getters, so after launch replaces ctl they refer to the new activity and its
     * WebView.
     */
    private val act get() = ctl.get()
    private val web get() = act.findViewById<WebView>(R.id.webview)
    private val sw get() = shadowOf(web)
    private val js get() = act.webViewInterface
    private val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    @Before fun before() = startFirebase()
    @After fun after() { stub("reset", "") }

    /**
     * setup runs create, start and resume. The loaded URL only appears once the gateway has
     * resolved, so the helper waits for a URL on host.
     */
    private fun launch(i: Intent = launcher, host: String = "wallet.example"): String {
        ctl = Robolectric.buildActivity(MainActivity::class.java, i).setup()
        waitUntil(host) { sw.lastLoadedUrl?.startsWith("https://$host/") == true }
        return sw.lastLoadedUrl
    }

    // The last window.AppView.dispatch(name, data) as "name=data".
    private fun sent(): String {
        // Idling the main looper first lets posted work, such as a reply queued from a background
        // result, run before the script is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Example: window.AppView.dispatch('storage', "k:|:v") gives the name storage and the JSON
        // string "k:|:v", so the result is storage=k:|:v. matchEntire makes !! throw if the last
        // script is not a dispatch call.
        val (n, d) = Regex("""window\.AppView\.dispatch\('(.*?)', (.*)\)""").matchEntire(sw.lastEvaluatedJavascript)!!.destructured
        return "$n=${JSONTokener(d).nextValue()}"
    }
    private fun ev(f: Bridge): String { js.f(); return sent() }

    private fun req(u: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    /**
     * Reports a main-frame load failure for u with code -2 and net::ERR_FAILED, which is the event
     * that triggers failover.
     */
    private fun broken(u: String) = sw.webViewClient.onReceivedError(web, req(u), object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "net::ERR_FAILED"
    })

    @Test fun startLoadsFirstAnsweringGatewayPreferredFirst() {
        assertEquals("https://wallet.example/twa-router?market=website&deeplink=&appVersion=v1.0.0&theme=dark", launch())
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        // With wallet.example stubbed as not answering, the launch lands on portal.wallet.example.
        // After onPageFinished there and a reset, portal is still chosen, so the finished page's
        // host was kept as preferred.
        stub("hosts", """{"wallet.example": false}""")
        val u = launch(host = "portal.wallet.example")
        sw.webViewClient.onPageFinished(web, u)
        stub("reset", "")
        launch(host = "portal.wallet.example")
        // With portal stubbed down as well, the launch still ends on portal, the persisted
        // preferred host.
        stub("hosts", """{"wallet.example": false, "portal.wallet.example": false}""")
        launch(host = "portal.wallet.example")
    }

    @Test fun deepLinkGoesBase64InDeeplink() {
        val link = "https://wallet.example/coin/btc?ref=a b"
        // The link, space included, must come back unchanged after base64-decoding the deeplink
        // query parameter.
        val url = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity::class.java))
        assertEquals(link, String(Base64.decode(Uri.parse(url).getQueryParameter("deeplink"), 0)))
    }

    @Test fun failoverThenErrorPage() {
        launch()
        // A failed image load does not switch gateway; the page stays on wallet.example.
        broken("https://wallet.example/logo.png")
        assertTrue(sw.lastLoadedUrl.startsWith("https://wallet.example/twa-router?"))
        // Each main-page failure moves to the next host in ALL's order.
        for (h in listOf("portal.wallet.example", "staging.wallet.example")) {
            broken(sw.lastLoadedUrl)
            assertTrue(sw.lastLoadedUrl.startsWith("https://$h/twa-router?market=website&"))
        }
        // Once the third host fails, no untried host is left, so the bundled error page loads with
        // theme, version and the error description as query parameters.
        broken(sw.lastLoadedUrl)
        assertEquals("file:///android_asset/error/index.html?theme=dark&version=v1.0.0&error=net::ERR_FAILED", sw.lastLoadedUrl)
        // The error page's script calls App.reload() to retry.
        assertTrue(act.assets.open("error/index.html").reader().readText().contains("App.reload()"))
    }

    @Test fun sessionFollowsGatewaySwitch() {
        launch()
        val cm = CookieManager.getInstance()
        cm.setCookie("https://wallet.example", "sid=abc")
        // Pausing is when both copies are taken. Cookies are cleared right after, yet sid=abc
        // reappears on portal.wallet.example once failover switches host.
        ctl.pause()
        // Answers the pending localStorage read the way WebView does, with a quoted JSON string.
        sw.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote("""{"k":"v"}"""))
        cm.removeAllCookies(null)
        ctl.resume()
        broken(sw.lastLoadedUrl)
        assertEquals("sid=abc", cm.getCookie("https://portal.wallet.example"))
        // The restore script is evaluated when the page on the new host starts.
        sw.webViewClient.onPageStarted(web, sw.lastLoadedUrl, null)
        assertTrue(sw.lastEvaluatedJavascript.contains("App.getSharedWebStore()"))
        assertEquals("""{"k":"v"}""", js.getSharedWebStore())
        js.setSharedWebStore("""{"a":"1"}""")
        assertEquals("""{"a":"1"}""", js.getSharedWebStore())
    }

    @Test fun bridgeAnswers() {
        launch()
        val sa = shadowOf(act)
        val tree = act.findViewById<View>(android.R.id.content).viewTreeObserver
        // dispatchOnPreDraw returns true while drawing is held back. After the page calls ready(),
        // it returns false.
        assertTrue(tree.dispatchOnPreDraw())
        // A deferred deep link that arrives before ready is held and sent as deferred-deeplink
        // when ready() is called.
        AdTrace.config!!.deeplinkListener!!.launchReceivedDeeplink(Uri.parse("app://promo"))
        assertEquals("deferred-deeplink=app://promo", ev { ready() })
        assertFalse(tree.dispatchOnPreDraw())
        js.setTheme("light")
        assertTrue(WindowInsetsControllerCompat(act.window, act.window.decorView).isAppearanceLightStatusBars)
        val info = JSONObject(ev { getDeviceInfo() }.removePrefix("device-information="))
        assertEquals("light v1.0.0 1", "${info["theme"]} ${info["appVersionName"]} ${info["appVersionCode"]}")
        js.setSecureStorage("k", "v")
        // A stored value is answered as key:|:value. The literal __:NULL:__ comes back exactly as
        // it was stored.
        assertEquals("storage=k:|:v", ev { getSecureStorage("k") })
        js.setSecureStorage("k", "__:NULL:__")
        assertEquals("storage=k:|:__:NULL:__", ev { getSecureStorage("k") })
        assertTrue(ev { getSafeAreaInsets() }.matches(Regex("safe-area-insets=\\d+,\\d+,\\d+,\\d+")))
        js.vibrate("success")
        // In Vibrator pattern terms: wait 0, buzz 30, pause 50, buzz 30 milliseconds.
        assertArrayEquals(longArrayOf(0, 30, 50, 30), shadowOf(app.getSystemService(Vibrator::class.java)).pattern)
        js.share("hi", "T")
        // share starts a chooser whose wrapped intent carries the text.
        assertEquals("hi", sa.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        js.openBrowserTab("https://example.com/help", "#000000")
        assertEquals("https://example.com/help", sa.nextStartedActivity.dataString)
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "data:image/png;base64,AA"))
        // For a data: URL on the clipboard, the reply's type is the MIME type taken from that URL.
        assertEquals("image/png", JSONObject(ev { readClipboard() }.substringAfter('=')).getString("type"))
        Robolectric.setupService(FCM::class.java).onNewToken("tok")
        assertEquals("fcm-token=tok", ev { requestFcmToken() })
        js.identifyUser("u1")
        assertEquals("Organic", JSONObject(ev { requestTrackerAttribution() }.substringAfter('=')).getString("network"))
        js.sendAdtraceEvent("ev1")
        assertEquals("ev1", AdTrace.events.last().eventToken)
        // reload finishes this activity and starts a new MainActivity.
        js.reload()
        assertTrue(act.isFinishing)
        assertEquals(MainActivity::class.java.name, sa.nextStartedActivity.component!!.className)
    }

    /** A page's camera/microphone request; [answer] is what was granted (empty when denied). */
    private class PageAsk(private val from: String) : PermissionRequest() {
        /**
         * Stays null until the page's request is granted or denied.
         */
        var answer: List<String>? = null
        override fun getOrigin() = Uri.parse(from)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { answer = resources.toList() }
        override fun deny() { answer = emptyList() }
    }

    @Test fun bridgePermissionsContactsBiometric() {
        launch()
        val sa = shadowOf(act)
        val foreign = PageAsk("https://example.com").also { sw.webChromeClient!!.onPermissionRequest(it) }
        val own = PageAsk("https://wallet.example").also { sw.webChromeClient!!.onPermissionRequest(it) }
        // A request from a foreign origin is denied at once. The gateway's own request is left
        // pending until the Android permission result arrives.
        assertEquals(listOf(emptyList<String>(), null), listOf(foreign.answer, own.answer))
        shadowOf(app).grantPermissions(CAMERA)
        // With camera granted and audio denied, the pending page request is granted video capture
        // only.
        act.onRequestPermissionsResult(1002, arrayOf(CAMERA, RECORD_AUDIO), intArrayOf(0, -1))
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), own.answer)
        shadowOf(app).denyPermissions(CAMERA)
        // Checks one permission's status and can-ask replies before and after the grant, and
        // checks that asking requests exactly p, in order.
        fun perm(name: String, st: Bridge, ca: Bridge, ask: Bridge, vararg p: String) {
            assertEquals("$name-status=false can-ask-$name=true", "${ev(st)} ${ev(ca)}")
            js.ask()
            assertEquals(p.toList(), sa.lastRequestedPermission.requestedPermissions.toList())
            shadowOf(app).grantPermissions(p[0])
            assertEquals("$name-status=true can-ask-$name=false", "${ev(st)} ${ev(ca)}")
        }
        perm("notification", { requestNotificationPermissionStatus() }, { requestCanAskNotificationPermission() },
            { requestNotificationPermission() }, POST_NOTIFICATIONS)
        perm("camera", { requestCameraPermissionStatus() }, { requestCanAskCameraPermission() },
            { requestCameraPermission() }, CAMERA, RECORD_AUDIO)
        perm("contacts", { requestContactsPermissionStatus() }, { requestCanAskContactsPermission() },
            { requestContactsPermission() }, READ_CONTACTS)
        // A notification permission result is pushed to the page as notification-status without
        // the page asking.
        act.onRequestPermissionsResult(1001, arrayOf(POST_NOTIFICATIONS), intArrayOf(0))
        assertEquals("notification-status=true", sent())
        assertEquals("contacts-count=0", ev { requestContactsCount() })
        js.requestContacts(0, 10, 0)
        // Contacts are read in the background, so the test polls until their reply arrives.
        waitUntil("contacts") { sent().startsWith("contacts=") }
        assertEquals("contacts={\"contacts\":[],\"lastUpdate\":0}", sent())
        assertEquals("biometric-support=true", ev { requestBiometricSupport() })
        js.requestBiometricPrompt("T", "S", "Cancel")
        shadowOf(Looper.getMainLooper()).idle()
        // A failed attempt sends false, and a later success on the same session sends true.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        assertEquals("biometric-result=false", sent())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertEquals("biometric-result=true", sent())
        js.close()
        assertTrue(act.isFinishing)
    }

    @Test fun linksAndFileChooser() {
        launch()
        val c = sw.webViewClient
        // A subdomain of the gateway stays in the WebView, while a foreign host is opened with
        // ACTION_VIEW.
        assertFalse(c.shouldOverrideUrlLoading(web, req("https://chat.wallet.example/room")))
        assertTrue(c.shouldOverrideUrlLoading(web, req("https://example.com/x")))
        val out = shadowOf(act).nextStartedActivity
        assertEquals("${Intent.ACTION_VIEW} https://example.com/x", "${out.action} ${out.dataString}")
        var picked: Array<Uri>? = null
        fun choose(vararg accept: String): Intent {
            assertTrue(sw.webChromeClient!!.onShowFileChooser(web, { picked = it }, object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf(*accept)
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent()
            }))
            return shadowOf(act).nextStartedActivityForResult.intent
        }
        // An image-only accept list opens the photo picker. Other types open ACTION_GET_CONTENT
        // wrapped in a chooser.
        val pick = choose("image/*")
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.action)
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        assertEquals("content://media/1", picked!!.single().toString())
        for (type in listOf("application/pdf", "*/*")) {
            val files = choose(*listOfNotNull(type.takeIf { it != "*/*" }).toTypedArray())
            val get = files.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("${Intent.ACTION_GET_CONTENT} $type", "${get.action} ${get.type}")
            shadowOf(act).receiveResult(files, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/$type")))
            assertEquals("content://docs/$type", picked!!.single().toString())
        }
    }
}
