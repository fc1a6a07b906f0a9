/*
 * Checks TelegramSignIn under Robolectric. start() must report UNSUPPORTED_CERTIFICATE both when
 * the package is unsigned and when it has one unregistered signer. handle() must claim only https
 * callback URIs on the two expected hosts at /tglogin, and it never calls the result callback
 * while doing so.
 */
package app.renrinor

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import androidx.activity.ComponentActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TelegramSignInTest {
    @Test fun refusesThisCertificateAndClaimsOnlyCallbackHosts() {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val results = mutableListOf<String>()
        // unsigned as Robolectric installs it, then one signer that is not a registered one
        TelegramSignIn(a) { results += it.toString() }.start("123")
        // Replaces the signing info in the package manager's record, so instances created
        // afterwards see exactly this one signer.
        shadowOf(a.packageManager).getInternalMutablePackageInfo(a.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("308201"))) }
        val t = TelegramSignIn(a) { results += it.toString() }
        t.start("123")
        // One error result from each start() call.
        assertEquals(List(2) { """{"error":"UNSUPPORTED_CERTIFICATE"}""" }, results)
        assertTrue(t.handle(Uri.parse("https://appYOUR_CLIENT_ID_1-login.tg.dev/tglogin?code=c&state=s")))
        assertTrue(t.handle(Uri.parse("https://appYOUR_CLIENT_ID_2-login.tg.dev/tglogin")))
        // Wrong scheme, wrong host and a null URI must all be refused.
        for (u in listOf("http://appYOUR_CLIENT_ID_1-login.tg.dev/tglogin", "https://example.com/tglogin", null))
            assertFalse(t.handle(u?.let(Uri::parse)))
        // Claimed callbacks add no results; only the two start() errors are present.
        assertEquals(2, results.size)
    }
}
