/*
 * Loads the token catalog either from a JSON file in the app's cache directory or by a GET request
 * whose URL carries the device's Android ID. fetch downloads and parses the catalog, then
 * overwrites the cache with the raw body when parsing yields at least one token, so a later cached
 * call runs that same JSON back through parse. Network, HTTP-status and JSON errors propagate out
 * of fetch, while cached turns any read or parse failure into an empty list.
 */
package app.renrinor.widget

import android.content.Context
import android.graphics.Color
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

// MARKET_WIDGET — token catalog source backed by /api/v1/widget/tokens.
object TokenRepository {
    private const val TAG = "MARKET_WIDGET"
    private const val URL_TOKENS = "https://widget-api.example/api/v1/widget/tokens"

    private fun cacheFile(context: Context) = File(context.cacheDir, "widget_tokens.json")

    /** Reads the cached catalog; empty when the cache is missing, empty or unreadable. */
    fun cached(context: Context): List<TokenInfo> =
        cacheFile(context).takeIf { it.exists() && it.length() > 0 }?.let {
            // A corrupt or non-JSON cache file gives an empty list instead of throwing.
            runCatching { parse(it.readText()) }.getOrDefault(emptyList())
        } ?: emptyList()

    /** Downloads the catalog and caches the response when it lists any tokens. */
    fun fetch(context: Context): List<TokenInfo> {
        val body = httpGet(URL_TOKENS.withAndroidId(context))
        val list = parse(body)
        // Caching only after a non-empty parse keeps a token-less response from replacing a good
        // cache; a failed write is ignored and the fresh list is still returned.
        if (list.isNotEmpty()) runCatching { cacheFile(context).writeText(body) }
        return list
    }

    private fun parse(body: String): List<TokenInfo> {
        // A body without a "result" array gives an empty list, but a body that is not a JSON
        // object throws.
        val arr = JSONObject(body).optJSONArray("result") ?: return emptyList()
        val out = ArrayList<TokenInfo>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries without a "listed" field count as listed; only an explicit false skips them.
            if (!o.optBoolean("listed", true)) continue
            val token = o.optString("token")
            if (token.isEmpty()) continue
            val names = o.optJSONObject("name")
            // EN falls back to the token and FA falls back to EN, so
            // {"token":"BTC","name":{"EN":"Bitcoin"}} gives "Bitcoin" for both.
            val en = names?.optString("EN")?.ifEmpty { token } ?: token
            val fa = names?.optString("FA")?.ifEmpty { en } ?: en
            val icon = o.optString("icon").ifEmpty { null }
            val color = parseColor(o.optString("mainColor"))
            val isFiat = o.optBoolean("isFiat", false)
            out.add(TokenInfo(token, en, fa, icon, color, isFiat))
        }
        return out
    }

    /**
     * An empty or unparseable colour both end up as the same opaque grey.
     */
    private fun parseColor(hex: String): Int = runCatching {
        Color.parseColor(hex.ifEmpty { "#9AA1AC" })
    }.getOrDefault(0xFF9AA1AC.toInt())

    private fun httpGet(urlStr: String): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 8_000
        conn.readTimeout = 8_000
        conn.setRequestProperty("Accept", "application/json")
        return try {
            // A non-200 status throws IllegalStateException, which is logged and rethrown like I/O
            // errors, and finally disconnects in every case.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) error("HTTP ${conn.responseCode}")
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Log.w(TAG, "tokens GET failed", e); throw e
        } finally { conn.disconnect() }
    }
}
