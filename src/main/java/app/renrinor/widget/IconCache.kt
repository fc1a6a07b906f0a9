package app.renrinor.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Coin logos kept in the cache dir, one file per URL, so renderers can draw them offline. */
object IconCache {
    private fun file(context: Context, url: String): File {
        val hash = MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(File(context.cacheDir, "widget_logos"), "$hash.png")
    }

    /** Downloads [url] once; throws when it can't be fetched or isn't an image. */
    fun ensureLogo(context: Context, url: String) {
        val target = file(context, url)
        if (target.length() > 0) return
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8_000
        conn.readTimeout = 8_000
        val bytes = try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) error("HTTP ${conn.responseCode} for $url")
            conn.inputStream.use { it.readBytes() }
        } finally { conn.disconnect() }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("not an image: $url")
        target.parentFile?.mkdirs()
        val tmp = File(target.path + ".tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(target)) error("can't store $url")
    }

    /** The cached logo of [url], or null when there is none. */
    fun loadLogo(context: Context, url: String?): Bitmap? {
        val f = url?.let { file(context, it) }?.takeIf { it.length() > 0 } ?: return null
        return BitmapFactory.decodeFile(f.path)
    }
}
