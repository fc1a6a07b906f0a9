/*
 * Picks which of the fixed gateway hosts the app loads. The host saved by persist is tried first,
 * or the first of ALL when none is saved, and then the others in ALL's order. resolve probes these
 * hosts one at a time on a new thread and passes the first that answers to onResolved on that same
 * thread. nextUntried supports failover by walking the list without any network call.
 */
package app.renrinor

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL

object GatewayManager {
    val ALL = listOf("wallet.example", "portal.wallet.example", "staging.wallet.example")

    private const val PREF_NAME = "GATEWAY_PREF"
    private const val KEY_PREFERRED = "preferred"
    private const val PROBE_PATH = "/twa-router"
    private const val TIMEOUT_MS = 3_000

    fun preferred(context: Context): String =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PREFERRED, null) ?: ALL.first()

    fun persist(context: Context, gateway: String) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_PREFERRED, gateway)
            .apply()
    }

    // The gateways after current, in ALL's order and wrapping around, skip the tried ones.
    fun nextUntried(current: String, tried: Set<String>): String? {
        val start = ALL.indexOf(current)
        // Example: current is portal.wallet.example (index 1) and tried is empty. Offsets 1..3
        // give indices 2, 0 and 1, so staging.wallet.example is returned. A current that is not in
        // ALL gives start -1, so every host is a candidate in order.
        return (1..ALL.size).map { ALL[(start + it).mod(ALL.size)] }
            .firstOrNull { it != current && it !in tried }
    }

    // Probes off the main thread, preferred first; when none answers, hands back the preferred one.
    fun resolve(context: Context, onResolved: (String) -> Unit) {
        val preferred = preferred(context)
        Thread {
            // ALL - preferred removes the preferred host, so it is never probed twice.
            onResolved((listOf(preferred) + (ALL - preferred)).firstOrNull(::answers) ?: preferred)
        }.start()
    }

    private fun answers(gateway: String): Boolean = try {
        (URL("https://$gateway$PROBE_PATH").openConnection() as HttpURLConnection).run {
            try {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                // Any status outside 200..299 counts as not answering. A timeout or I/O failure
                // throws and is caught below as false.
                responseCode in 200..299
            } finally {
                disconnect()
            }
        }
    } catch (e: Exception) {
        false
    }
}
