package app.renrinor

import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start (./start), not a test of the suite: what a device does on a launcher tap,
 * with Robolectric as the device. Prints the URL that MainActivity's WebView loaded.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun launch() {
        startFirebase()
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webview))
        waitUntil("a gateway to resolve") { webView.lastLoadedUrl != null }
        println("MainActivity loaded ${webView.lastLoadedUrl}")
    }
}
