/*
 * Connects WebView browser events to a WebViewHandler. A file-chooser request is started through
 * the handler, and its answer reaches the page later when the handler calls
 * handleFileChooserResult. Popup windows are built as new WebViews that are passed to the handler
 * and linked back through the creation message. Console output goes to Timber. The pending chooser
 * callback is the only state, and it holds at most one request at a time.
 */
package com.pelrerio.platform.web

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import timber.log.Timber

class PelreRioWebChromeClient(
    private val webViewHandler: WebViewHandler
) : WebChromeClient() {

    /**
     * Set by onShowFileChooser and cleared by handleFileChooserResult; null means no chooser is
     * outstanding.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // Answers any unfinished earlier request with null before the new callback replaces it, so
        // that page is not left waiting.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        val intent = fileChooserParams.createIntent()
        webViewHandler.startFileChooser(intent)
        // Returning true tells WebView the app owns the callback and will answer it.
        return true
    }

    /**
     * WebViewHandler에서 파일 선택기 결과를 처리합니다.
     */
    fun handleFileChooserResult(resultCode: Int, data: Intent?) {
        // The field is cleared before delivery, so a second result for the same request finds null
        // and returns without calling anything.
        val callback = filePathCallback
        filePathCallback = null

        if (callback == null) return

        // A cancelled chooser or a missing Intent delivers null, which the page treats as no
        // selection.
        if (resultCode == Activity.RESULT_OK && data != null) {
            val uris = getResultUris(data)
            callback.onReceiveValue(uris)
        } else {
            callback.onReceiveValue(null)
        }
    }

    private fun getResultUris(data: Intent): Array<Uri>? {
        // Multi-select results arrive in clipData and take precedence; for example, three picked
        // images give a three-element array. A single pick comes from data, and neither gives
        // null.
        data.clipData?.let { clipData ->
            return Array(clipData.itemCount) { clipData.getItemAt(it).uri }
        }
        data.data?.let { return arrayOf(it) }
        return null
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        val newWebView = WebView(view.context)
        webViewHandler.addNewWebView(newWebView)
        
        // If the message carries no WebViewTransport, the new WebView is still handed to the
        // handler but is not linked to the opener.
        val transport = resultMsg?.obj as? WebView.WebViewTransport
        transport?.setWebView(newWebView)
        resultMsg?.sendToTarget()
        return true
    }

    override fun onCloseWindow(window: WebView) {
        webViewHandler.removeNewWebView(window)
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        consoleMessage?.let {
            Timber.d("WebView Console [${it.messageLevel()}]: ${it.message()} (${it.sourceId()}:${it.lineNumber()})")
        }
        // Returning true marks the message as handled, so it is reported only through Timber.
        return true
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
    }
}
