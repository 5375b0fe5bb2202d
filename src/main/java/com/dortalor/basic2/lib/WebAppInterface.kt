/*
 * Lets page JavaScript call Kotlin handlers that are registered by command name. executeCommand
 * parses the optional JSON parameters into a map and runs the matching handler. If a callback name
 * was given, it then calls that JavaScript function with the result. Unknown commands, bad JSON
 * and thrown exceptions go to the same callback as an error object.
 */
package com.dortalor.basic2.lib

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.dortalor.basic2.utils.Constants
import com.dortalor.basic2.utils.Debug
import org.json.JSONObject

class WebAppInterface(private val webView: WebView) {
    private val gson = Gson()
    /**
     * There is one handler per command name, and registering a name again replaces the earlier
     * handler.
     */
    private val handlers = mutableMapOf<String, (Map<String, Any?>, String?) -> Any?>()

    @JavascriptInterface
    fun executeCommand(command: String) {
        executeCommand(command, null, null)
    }

    @JavascriptInterface
    fun executeCommand(command: String, jsonParams: String?) {
        executeCommand(command, jsonParams, null)
    }

    @JavascriptInterface
    fun executeCommand(command: String, jsonParams: String?, callbackId: String?) {
        try {
            Debug.printInternalLog(Constants.LOG_TAG, "WebAppInterface executeCommand " + command + " " + jsonParams + " " + callbackId + " WebViewHash=" + webView.hashCode())
            // Null or empty JSON gives an empty map. Gson decodes JSON numbers as Double, so
            // {"n":1} arrives as n = 1.0.
            val params = if (jsonParams.isNullOrEmpty()) {
                emptyMap<String, Any>()
            } else {
                @Suppress("UNCHECKED_CAST")
                gson.fromJson(jsonParams, Map::class.java) as Map<String, Any>
            }

            val handler = handlers[command] ?: run {
                sendErrorCallback(callbackId, "Unknown command: $command")
                return
            }

            // A null result sends nothing, and so does a missing callbackId. Otherwise the
            // result's JSON is passed as a quoted string, e.g. mapOf("ok" to true) becomes
            // id("{\"ok\":true}").
            handler.invoke(params, callbackId)?.let { result ->
                callbackId?.let { id ->
                    val jsCode = "javascript:$id(${JSONObject.quote(gson.toJson(result))})"
                    // JavascriptInterface calls arrive off the UI thread, and evaluateJavascript
                    // must run on the WebView's thread, hence post.
                    webView.post { webView.evaluateJavascript(jsCode, null) }
                }
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            sendErrorCallback(callbackId, "Invalid JSON format")
        } catch (e: Exception) {
            e.printStackTrace()
            sendErrorCallback(callbackId, "Exception: ${e.message}")
        }
    }

    private fun sendErrorCallback(callbackId: String?, error: String) {
        callbackId?.let { id ->
            val errorResponse = """{"error": "$error"}"""
            val jsCode = "javascript:$id(${JSONObject.quote(errorResponse)})"
            webView.post { webView.evaluateJavascript(jsCode, null) }
        }
    }

    fun registerHandler(
        command: String,
        handler: (params: Map<String, Any?>, callbackId: String?) -> Any?
    ) {
        Debug.printInternalLog(Constants.LOG_TAG, "WebAppInterface registerHandler " + command + " WebViewHash=" + webView.hashCode())
        handlers[command] = handler
    }
}
