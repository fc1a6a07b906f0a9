package app.renrinor

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until cond() holds; idleFor() moves Robolectric's clock on (Glance's session
 * runs on Dispatchers.Main), the sleep lets background threads work in real time.
 */
fun waitUntil(what: String, timeoutMs: Long = 30_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (cond()) return
        Thread.sleep(50)
    }
    fail("timed out waiting for $what")
}

fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** The stand-in servers' admin API (stubs/server.py): GET, or POST when a body is given. */
fun stub(path: String, body: String? = null): String {
    val conn = URL("https://portal.example/__stub/$path").openConnection() as HttpURLConnection
    if (body != null) {
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toByteArray()) }
    }
    return conn.inputStream.use { it.readBytes().decodeToString() }
}

/** What Android does at process start and Robolectric doesn't: create the app's content providers. */
fun startFirebase() {
    FirebaseApp.clearInstancesForTest()
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "app.renrinor.firebaseinitprovider")
    check(FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isNotEmpty())
}
