package com.pelrerio.platform.web

import android.annotation.SuppressLint
import android.app.Activity
import android.webkit.WebView

/**
 * PELRERIO 전용 WebView 클래스입니다.
 * Activity context를 사용하여 WebView 설정 로직을 한 곳에서 유지합니다.
 */
@SuppressLint("SetJavaScriptEnabled")
class PelreRioWebView(activity: Activity) : WebView(activity) {

    init {
        // WebSettings 설정
        settings.apply {
            // The suffix lets the web side detect this app while keeping the stock agent text.
            userAgentString = "$userAgentString PELRERIO_AOS"
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Off here, so onCreateWindow in the chrome client is not reached for window.open.
            setSupportMultipleWindows(false)
        }

        // WebChromeClient 설정
        if (activity is WebViewHandler) {
            webChromeClient = PelreRioWebChromeClient(webViewHandler = activity)
        }
    }
}
