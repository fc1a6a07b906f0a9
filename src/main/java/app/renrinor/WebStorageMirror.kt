/*
 * Carries the web app's localStorage from one gateway host to another. capture reads localStorage
 * as JSON from the gateway page being shown, and write stores it in preferences. RESTORE_SCRIPT
 * copies the stored keys back into the localStorage of whichever gateway page runs it, taking the
 * data from the page's App interface through getSharedWebStore. install registers the script to
 * run at document start on every gateway origin. When that WebView feature is missing, install
 * returns false, and hydrateFallback has to run the same script on each page instead.
 */
package app.renrinor

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONTokener

// Keeps one copy of the gateway page's localStorage so that it follows a switch of gateway.
object WebStorageMirror {
    private const val PREF_NAME = "WEB_STORAGE_MIRROR"
    private const val KEY_STORE = "local-storage"

    /**
     * Saved keys overwrite keys already present, and keys absent from the copy stay untouched. A
     * null or empty answer becomes an empty object. Any parse or storage error is swallowed so the
     * page keeps loading.
     */
    private val RESTORE_SCRIPT = """
        (function() {
            try {
                var saved = JSON.parse(App.getSharedWebStore() || "{}");
                Object.keys(saved).forEach(function(key) {
                    localStorage.setItem(key, saved[key]);
                });
            } catch (e) {}
        })();
    """.trimIndent()

    fun install(webView: WebView): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return false
        WebViewCompat.addDocumentStartJavaScript(
            webView,
            RESTORE_SCRIPT,
            GatewayManager.ALL.map { "https://$it" }.toSet()
        )
        return true
    }

    fun hydrateFallback(view: WebView) {
        view.evaluateJavascript(RESTORE_SCRIPT, null)
    }

    fun capture(webView: WebView?) {
        val view = webView ?: return
        // Only a gateway page holds the web app's storage.
        if (Uri.parse(view.url ?: return).host !in GatewayManager.ALL) return
        // The application context is kept because the callback runs later and can outlive the
        // view's activity.
        val context = view.context.applicationContext
        view.evaluateJavascript("JSON.stringify(localStorage)") { value ->
            // The result is JSON: the string JSON.stringify returned, quoted.
            val json = value?.let { JSONTokener(it).nextValue() } as? String
            if (json != null) write(context, json)
        }
    }

    fun read(context: Context): String =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_STORE, null) ?: "{}"

    fun write(context: Context, json: String) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_STORE, json)
            .apply()
    }
}
