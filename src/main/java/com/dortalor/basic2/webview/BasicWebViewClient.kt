/*
 * Decides which navigations stay in the WebView and which go to other apps. The request-based
 * overload defers to the default, which passes the URL string to the deprecated overload, where
 * all routing happens by scheme. intent: URIs launch their target package if it has a launch
 * intent, otherwise they and market: links go to CommonUtils.installApp. tel:, sms:, mailto:, Play
 * Store and other non-http links start activities; http(s) returns false so the WebView loads it.
 * The remaining callbacks only log around the default behavior.
 */
package com.dortalor.basic2.webview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.dortalor.basic2.lib.WebViewHandler
import com.dortalor.basic2.utils.CommonUtils
import com.dortalor.basic2.utils.Debug

import java.net.URISyntaxException

open class BasicWebViewClient(
    private var activity: Activity,
    private val webViewHandler: WebViewHandler
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        Debug.printInternalLog("###", "shouldOverrideUrlLoading1 ${request.url}")

        // WebViewClient's default implementation calls the String overload below with request.url,
        // so that overload decides the result.
        return super.shouldOverrideUrlLoading(view, request)
    }


    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        Debug.printInternalLog("###", "shouldOverrideUrlLoading2 $url")
        when {
            url.startsWith("intent:") -> {
                try {
                    val schemeIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    // Adding CATEGORY_BROWSABLE and clearing component and selector limit the
                    // launch to activities that accept browsable intents, not a component named in
                    // the URL.
                    schemeIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                    schemeIntent.component = null
                    schemeIntent.selector = null
                    val existPackage = activity.packageManager
                        .getLaunchIntentForPackage(schemeIntent.`package` ?: "")

                    Debug.printInternalLog("###", "existPackage = $existPackage")

                    // A null launch intent means the package is missing or has no launcher
                    // activity, so the URL goes to CommonUtils.installApp.
                    if (existPackage != null) {
                        activity.startActivity(schemeIntent)
                    } else {
                        Debug.printInternalLog("###", "installApp case 1")
                        CommonUtils.installApp(this.activity, url)
                    }
                } catch (e: ActivityNotFoundException) {
                    // Reached when no activity accepts the parsed intent; returning true keeps the
                    // WebView from loading the intent: URL itself.
                    Debug.printInternalLog("###", "ActivityNotFoundException")
                    return true
                } catch (e: URISyntaxException) {
                    // A malformed intent: URI falls back to CommonUtils.installApp with the raw
                    // URL.
                    Debug.printInternalLog("###", "installApp case 2")
                    CommonUtils.installApp(this.activity, url)
                    return true
                }
            }

            url.startsWith("market:") -> {
                Debug.printInternalLog("###", "installApp case 3")
                CommonUtils.installApp(this.activity, url)
            }

            // Matched by substring before the http branch, so an https Play Store link opens
            // through ACTION_VIEW instead of loading in the WebView.
            url.contains("play.google.com/store/apps/details") -> {
                Debug.printInternalLog("###", "is googleplay")
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(url)
                    activity.startActivity(this)
                }
            }

            url.startsWith("tel:") -> {
                try {
                    Intent(Intent.ACTION_DIAL).apply {
                        data = Uri.parse(url)
                        activity.startActivity(this)
                    }
                } catch (e: ActivityNotFoundException) {
                    Debug.printInternalLog("###", "ActivityNotFoundException")
                }
            }

            url.startsWith("sms:") -> {
                try {
                    Intent(Intent.ACTION_SENDTO, Uri.parse(url)).apply {
                        activity.startActivity(this)
                    }
                } catch (e: ActivityNotFoundException) {
                    Debug.printInternalLog("###", "ActivityNotFoundException")
                }
            }

            url.startsWith("mailto:") -> {
                try {
                    Intent(Intent.ACTION_SENDTO, Uri.parse(url)).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        activity.startActivity(this)
                    }
                } catch (_: Exception) {
                }
            }

            url.startsWith("http") -> {
                Debug.printInternalLog("###", "Is Normal URL")
                // Returning false lets the WebView load the page itself, and also skips the pop-up
                // check below.
                return false
            }

            else -> {
                Debug.printInternalLog("###", "is not http")
                try {
                    Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(url)
                        activity.startActivity(this)
                    }
                } catch (e: ActivityNotFoundException) {
                    Debug.printInternalLog("###", "ActivityNotFoundException")
                }
            }
        }
        val webViewId = view.tag
        if (webViewId != null && webViewId is Int && !view.canGoBack() && url.startsWith("http")) {
            Debug.printInternalLog("###", "Close New Webview")
            webViewHandler.removeNewWebView(view)
        }
        // True tells the WebView the URL was handled here and must not be loaded.
        return true

    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        Debug.printInternalLog("###", "doUpdateVisitedHistory $url")
        super.doUpdateVisitedHistory(view, url, isReload)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        Debug.printInternalLog("###", "onPageFinished $url")
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Debug.printInternalLog("###", "onPageStarted $url")
    }
}
