/*
 * A WebView that configures itself in its constructor and installs BasicWebViewClient and
 * BasicWebChromeClient. The casts require a Context that is an Activity implementing
 * WebViewHandler, or construction throws ClassCastException. Its WebAppInterface is registered
 * with WebAppInterfaceManager, exposed to scripts as "AndroidNative", and cleared on detach.
 */
package com.dortalor.basic2.webview

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebSettings
import android.webkit.WebView

import com.dortalor.basic2.lib.WebAppInterface
import com.dortalor.basic2.lib.WebAppInterfaceManager
import com.dortalor.basic2.lib.WebViewHandler
import com.dortalor.basic2.utils.Constants
import com.dortalor.basic2.utils.Debug

class WebViewModule : WebView {
    private val webAppInterface = WebAppInterface(this)

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = true
            useWideViewPort = true
            loadWithOverviewMode = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportZoom(false)
            // Needed for BasicWebChromeClient.onCreateWindow to be called for pop-ups.
            setSupportMultipleWindows(true)
            userAgentString = "$userAgentString ${Constants.USER_AGENT_STR}"
        }

        if(Debug.IS_DEBUG_MODE) {
            Debug.printLog("###", "웹뷰 디버깅 활성화")
            setWebContentsDebuggingEnabled(true)
        }

        webViewClient = BasicWebViewClient(context as Activity, (context as WebViewHandler))
        webChromeClient = BasicWebChromeClient(context, context as WebViewHandler)

        WebAppInterfaceManager.initialize(this, webAppInterface)
        addJavascriptInterface(webAppInterface, "AndroidNative")
    }

    override fun loadUrl(url: String) {
        super.loadUrl(url)
    }



    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        WebAppInterfaceManager.clear(this)
    }
}
