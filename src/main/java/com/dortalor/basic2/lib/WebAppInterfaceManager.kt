/*
 * Maps each WebView to a weakly held WebAppInterface in a concurrent map, so handlers can be
 * registered by WebView. Before initialize, or once the interface is collected, lookups return
 * null and registerHandler silently does nothing. Entries stay until clear removes them.
 */
package com.dortalor.basic2.lib

import android.webkit.WebView
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

object WebAppInterfaceManager {
    @JvmField
    val webAppInterfaces = ConcurrentHashMap<WebView, WeakReference<WebAppInterface>>()

    @JvmStatic
    fun initialize(webView: WebView, webAppInterface: WebAppInterface) {
        webAppInterfaces[webView] = (WeakReference(webAppInterface))
    }

    @JvmStatic
    fun getWebAppInterface(webView: WebView): WebAppInterface? {
        return webAppInterfaces[webView]?.get()
    }

    @JvmStatic
    fun clear(webView: WebView) {
        webAppInterfaces.remove(webView)
    }

    @JvmStatic
    fun registerHandler(
        webView: WebView,
        command: String,
        handler: (params: Map<String, Any?>, callbackId: String?) -> Any?
    ){
        webAppInterfaces[webView]?.get()?.registerHandler(command, handler)
    }
}
