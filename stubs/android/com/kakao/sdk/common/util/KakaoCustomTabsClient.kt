// Stand-in for the Kakao SDK (not served by any registry here): opens a URL in a Custom Tab or
// the browser.
package com.kakao.sdk.common.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent

object KakaoCustomTabsClient {
    /** Opens in the default browser's Custom Tab; throws when no browser supports them. */
    fun openWithDefault(context: Context, uri: Uri) {
        val browser = CustomTabsClient.getPackageName(context, null)
            ?: throw UnsupportedOperationException("No browser supports Custom Tabs")
        CustomTabsIntent.Builder().build().apply { intent.setPackage(browser) }.launchUrl(context, uri)
    }

    /** Opens in any browser; throws ActivityNotFoundException when there is none. */
    fun open(context: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (intent.resolveActivity(context.packageManager) == null) throw ActivityNotFoundException(uri.toString())
        context.startActivity(intent)
    }
}
