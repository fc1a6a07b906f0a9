/*
 * Runs an OAuth authorization-code sign-in with PKCE against the auth origin and reports each
 * outcome through onResult as a JSONObject holding either an error code or an idToken. start
 * builds a LoginRequest with a fresh state and verifier and stores it in pending. It then opens
 * the login page in the Telegram app if the crossapp endpoint returns a URL, and otherwise in a
 * Custom Tab. The host activity must pass incoming links to handle, which uses pending once,
 * checks the callback and exchanges the code for the token off the main thread.
 */
package app.renrinor

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.lifecycleScope
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class TelegramSignIn(
    private val activity: ComponentActivity,
    private val onResult: (JSONObject) -> Unit,
) {
    /**
     * Resolved on first use and then cached; null means the signing certificate matches no known
     * callback host, so every start reports UNSUPPORTED_CERTIFICATE.
     */
    private val redirectUri: Uri? by lazy { findRedirectUri() }
    /**
     * The request awaiting its callback; a later start replaces it, and handle clears it before
     * checking anything, so a callback can redeem a request at most once.
     */
    private var pending: LoginRequest? = null
    /**
     * Tracks the coroutine that opens the login page, so a second start while it runs is ignored.
     */
    private var opening: Job? = null

    fun start(clientId: String) {
        val callback = redirectUri ?: return onResult(error("UNSUPPORTED_CERTIFICATE"))
        // A repeat call while opening returns without any result; once the page has opened, a new
        // call starts over with a new request.
        if (opening?.isActive == true) return
        val request = LoginRequest(clientId, callback, randomToken(), randomToken())
        pending = request
        opening = activity.lifecycleScope.launch {
            // Prefer the Telegram app; fall back to a Custom Tab.
            val nativeUri = try {
                // The crossapp lookup is a network call, so it runs on the IO dispatcher; any
                // failure other than cancellation counts as having no app URL.
                withContext(Dispatchers.IO) {
                    val authUri = authUri("crossapp", request).toString()
                    requestJson(authUri).optString("url").takeIf(String::isNotBlank)?.let(Uri::parse)
                }
            } catch (error: Exception) {
                // Cancellation is rethrown so the lifecycle scope can stop the coroutine instead
                // of treating it as a missing URL.
                if (error is CancellationException) throw error
                null
            }
            try {
                if (nativeUri != null) {
                    try {
                        // Returning here skips the Custom Tab; if no activity can handle the URI,
                        // control falls through to it.
                        activity.startActivity(Intent(Intent.ACTION_VIEW, nativeUri))
                        return@launch
                    } catch (_: ActivityNotFoundException) {
                    }
                }
                // The Custom Tab uses the auth endpoint with the same request, so the state and
                // challenge are the same on either route.
                CustomTabsIntent.Builder().build().launchUrl(activity, authUri("auth", request))
            } catch (failure: Exception) {
                if (failure is CancellationException) throw failure
                // Dropping pending means a later callback link is consumed without sending a
                // result.
                pending = null
                onResult(error("FAILED"))
            }
        }
    }

    fun handle(uri: Uri?): Boolean {
        // Links with another scheme or host return false for the caller to handle; any link to a
        // callback host returns true, even with no request pending, and in that case no result is
        // sent.
        if (uri?.scheme != "https" || uri.host !in CALLBACK_HOSTS) return false
        val request = pending ?: return true
        pending = null
        // Any of these fails the login: the host must be the one chosen for this certificate, the
        // path must be /tglogin, a state that is present must equal the stored one, and less than
        // 120 000 ms (2 minutes) may have passed since start.
        if (uri.host != request.redirectUri.host ||
            uri.path != "/tglogin" ||
            uri.getQueryParameter("state")?.let { it != request.state } == true ||
            System.currentTimeMillis() - request.startedAt >= LOGIN_TIMEOUT_MS
        ) {
            onResult(error("FAILED"))
            return true
        }
        // An error parameter maps to CANCELLED only for access_denied; any other error, or a
        // missing or blank code, gives FAILED.
        if (uri.getQueryParameter("error") != null || uri.getQueryParameter("code").isNullOrBlank()) {
            onResult(error(if (uri.getQueryParameter("error") == "access_denied") "CANCELLED" else "FAILED"))
            return true
        }
        activity.lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    // Redeems the code at the token endpoint, sending the verifier whose hash went
                    // out earlier as code_challenge.
                    requestJson(
                        "$AUTH_ORIGIN/token",
                        mapOf(
                            "grant_type" to "authorization_code",
                            "client_id" to request.clientId,
                            "redirect_uri" to request.redirectUri.toString(),
                            "code" to uri.getQueryParameter("code")!!,
                            "code_verifier" to request.verifier,
                        ),
                    )
                }
                val idToken = response.optString("id_token")
                // optString returns an empty string for a missing key, so a response without
                // id_token fails.
                if (idToken.isBlank()) {
                    onResult(error("FAILED"))
                } else {
                    onResult(JSONObject().put("idToken", idToken))
                }
            } catch (failure: Exception) {
                if (failure is CancellationException) throw failure
                onResult(error("FAILED"))
            }
        }
        return true
    }

    private fun authUri(endpoint: String, request: LoginRequest): Uri {
        // The challenge is the SHA-256 of the ASCII verifier in unpadded base64url, which matches
        // the S256 method sent below.
        val challenge = encode(MessageDigest.getInstance("SHA-256").digest(request.verifier.toByteArray(Charsets.US_ASCII)))
        return Uri.parse("$AUTH_ORIGIN/$endpoint").buildUpon()
            .appendQueryParameter("client_id", request.clientId)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("redirect_uri", request.redirectUri.toString())
            .appendQueryParameter("scope", "openid profile telegram:bot_access")
            .appendQueryParameter("android_sdk", "1")
            .appendQueryParameter("state", request.state)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build()
    }

    /**
     * Sends a GET when form is null and a form-encoded POST otherwise, then parses the whole body
     * as one JSON object. HTTP error statuses make inputStream throw, and a body that is not an
     * object makes JSONObject throw, so callers see every failure as an exception.
     */
    private fun requestJson(url: String, form: Map<String, String>? = null) =
        (URL(url).openConnection() as HttpURLConnection).run {
            try {
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Accept", "application/json")
                if (form != null) {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    outputStream.bufferedWriter().use {
                        it.write(form.entries.joinToString("&") { entry ->
                            "${URLEncoder.encode(entry.key, "UTF-8")}=${URLEncoder.encode(entry.value, "UTF-8")}"
                        })
                    }
                }
                JSONObject(inputStream.bufferedReader().use { it.readText() })
            } finally {
                disconnect()
            }
        }

    // Picks the callback host registered for the app's signing certificate.
    @Suppress("DEPRECATION")
    private fun findRedirectUri(): Uri? {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity.packageManager.getPackageInfo(
                activity.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES,
            ).signingInfo?.apkContentsSigners
        } else {
            activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        // Only a single signer is accepted; none or several give null. The 32-byte digest is
        // printed as 32 upper-case hex pairs joined by colons, so a byte 10 becomes 0A.
        val fingerprint = signatures?.singleOrNull()?.let { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString(":") { "%02X".format(it) }
        } ?: return null
        // Each known fingerprint selects one callback host, and any other certificate yields null.
        val loginApp = when (fingerprint) {
            "84:CC:A8:06:2F:1F:D1:E8:EA:09:08:F6:AD:C3:6D:B7:A1:E0:0D:8B:BA:86:26:BC:FD:A6:7B:4E:0A:7E:08:92" -> CALLBACK_HOSTS[0]
            "20:B8:32:F3:3F:A2:4F:65:D0:9E:EE:25:5D:F8:D5:50:52:90:AA:89:96:01:AF:30:BF:1D:D4:7F:BE:2E:62:04" -> CALLBACK_HOSTS[1]
            else -> return null
        }
        return Uri.parse("https://$loginApp/tglogin")
    }

    private fun error(code: String) = JSONObject().put("error", code)

    /**
     * 32 random bytes encode to 43 base64url characters with no padding; the same method makes
     * both the state and the verifier.
     */
    private fun randomToken() = ByteArray(32).also(SecureRandom()::nextBytes).let(::encode)

    private fun encode(value: ByteArray) =
        Base64.encodeToString(value, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)

    /**
     * Holds all that handle needs to check the callback and redeem the code; startedAt is fixed
     * when start builds the request.
     */
    private data class LoginRequest(
        val clientId: String,
        val redirectUri: Uri,
        val verifier: String,
        val state: String,
        val startedAt: Long = System.currentTimeMillis(),
    )

    companion object {
        private const val AUTH_ORIGIN = "https://oauth.telegram.org"
        private const val LOGIN_TIMEOUT_MS = 120_000L
        // handle consumes links only for these hosts.
        private val CALLBACK_HOSTS = listOf("appYOUR_CLIENT_ID_1-login.tg.dev", "appYOUR_CLIENT_ID_2-login.tg.dev")
    }
}
