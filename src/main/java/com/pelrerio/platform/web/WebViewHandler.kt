/*
 * Host contract for adding and removing extra WebViews and starting a file-chooser intent.
 */
package com.pelrerio.platform.web

import android.content.Intent
import android.webkit.WebView

interface WebViewHandler {
fun addNewWebView(webView: WebView)
fun removeNewWebView(webView: WebView)
fun startFileChooser(intent: Intent)
}
