/*
 * Drives account flows the way the web page does, through PageDriver, and answers the screens the
 * app opens as the platform would. The sign-in test calls loginGoogle, takes the intent the
 * activity started for a result, feeds back a success or a cancel, and reads the JSON the app
 * passes to the page callback. The pairing test checks that the WebView client hands the consent
 * URL to another activity, and that a browsable link to the service callback resolves to
 * MainActivity and ends up loaded in the WebView.
 */
package com.pelrerio.platform.jobs

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.api.Status
import com.pelrerio.platform.PageDriver
import com.pelrerio.platform.activity.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun googleSignInAnswersThePageWithTheAccountOrTheCancel() {
        val page = PageDriver()
        val activity = shadowOf(page.activity)

        // Google's sign-in activity answers as it does on a phone: the account, or status 12501 on a cancel.
        var callback = page.call("loginGoogle")
        // Reading nextStartedActivityForResult takes the entry off the shadow's queue, so the
        // second loginGoogle below reads its own request and not this one.
        var signIn = activity.nextStartedActivityForResult.intent
        assertEquals(SignInHubActivity::class.java.name, signIn.component!!.className)
        val account = GoogleSignInAccount.zab(
            """{"id":"g-1","email":"runner@example.org","expirationTime":"0","grantedScopes":[],"obfuscatedIdentifier":"g-1"}"""
        )
        activity.receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
        // answerTo waits for a script that calls this call's own callback name, so the answer is
        // matched to this request; result 0 marks the success.
        var answer = JSONObject(page.answerTo(callback)!!)
        assertEquals(0, answer.getInt("result"))
        assertEquals("g-1", answer.getString("id"))
        assertEquals("runner@example.org", answer.getString("email"))

        callback = page.call("loginGoogle")
        signIn = activity.nextStartedActivityForResult.intent
        // A cancel carries only a status and no account, yet the page still gets an answer: result
        // -1 and an empty email.
        activity.receiveResult(signIn, Activity.RESULT_CANCELED, Intent().putExtra("googleSignInStatus", Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)))
        answer = JSONObject(page.answerTo(callback)!!)
        assertEquals(-1, answer.getInt("result"))
        assertEquals("", answer.getString("email"))
    }

    @Test
    fun garminPairingComesBackToTheAppThroughTheServiceLink() {
        val page = PageDriver()
        val consent = "https://connect.garmin.com/partner/oauth2Confirm?client=pelrerio"
        // A true return means the WebView does not load the consent page itself; the app starts an
        // activity for it instead, checked next by its data.
        assertTrue(shadowOf(page.webView).webViewClient.shouldOverrideUrlLoading(page.webView, consent))
        assertEquals(consent, shadowOf(page.activity).nextStartedActivity.dataString) // the Custom Tab

        // The consent page redirects the browser to the service host's callback, which opens the app.
        val callback = "https://m.service.example/watchCallback?code=c-1"
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(callback)).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolving with flags 0 checks that the manifest routes this browsable link to
        // MainActivity, so the callback opens the app.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        // newIntent delivers the link to the running activity; the wait then runs the looper until
        // the WebView's last loaded URL is the callback, failing after the 10 s default.
        page.controller.newIntent(link)
        assertTrue(page.awaitUntil { shadowOf(page.webView).lastLoadedUrl == callback })
    }
}
