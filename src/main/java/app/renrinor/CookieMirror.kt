package app.renrinor

import android.content.Context
import android.webkit.CookieManager

// Keeps one copy of the session cookies so that they follow a switch of gateway.
object CookieMirror {
    private const val PREF_NAME = "COOKIE_MIRROR"
    private const val KEY_COOKIES = "cookies"

    fun capture(context: Context, gateway: String) {
        // No cookies (null) removes the saved copy.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_COOKIES, CookieManager.getInstance().getCookie("https://$gateway"))
            .apply()
    }

    fun hydrate(context: Context, gateway: String) {
        val cookies = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_COOKIES, null) ?: return
        val manager = CookieManager.getInstance()
        cookies.split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            manager.setCookie("https://$gateway", it)
        }
        manager.flush()
    }
}
