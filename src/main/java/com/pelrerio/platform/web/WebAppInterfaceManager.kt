package com.pelrerio.platform.web

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import timber.log.Timber

/**
 * 웹 브릿지 인터페이스 통합 관리자
 *
 * 각 핸들러가 addJavascriptInterface를 각자 호출하지 않고, 이 매니저를 통해
 * WebView마다 1개의 "AndroidNative" 객체로 통합합니다.
 */
object WebAppInterfaceManager {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val gson = Gson()

    // 웹 인터페이스 이름
    private const val JS_INTERFACE_NAME = "AndroidNative"

    // WebView별 등록된 핸들러: Command -> (params, callbackFunction) -> result
    private val handlerMap = ConcurrentHashMap<WebView, ConcurrentHashMap<String, (Map<String, Any?>, String?) -> String?>>()

    /**
     * 특정 WebView에 핸들러를 등록하고, 필요시 인터페이스를 연결합니다.
     */
    fun registerHandler(webView: WebView, name: String, callback: (Map<String, Any?>, String?) -> String?) {
        // Handlers are keyed by WebView identity, so each WebView gets its own command table;
        // getOrPut on the concurrent map creates it at most once per key.
        val webViewHandlerMap = handlerMap.getOrPut(webView) { ConcurrentHashMap() }
        // Checked before the put so the bridge object is attached only on the first command
        // registered for this WebView; later registrations reuse the same "AndroidNative" object.
        val isFirstRegistration = webViewHandlerMap.isEmpty()

        webViewHandlerMap[name] = callback

        if (isFirstRegistration) {
            // addJavascriptInterface must run on the main thread, so it is posted; the page sees
            // the object only after its next load.
            mainHandler.post {
                webView.addJavascriptInterface(JsBridge(webView), JS_INTERFACE_NAME)
            }
        }
    }

    /**
     * WebView 종료 시 리소스 정리
     */
    fun clear(webView: WebView) {
        // Removing the table first means any bridge call still in flight finds no handler and only
        // logs a warning.
        handlerMap.remove(webView)
        mainHandler.post {
            webView.removeJavascriptInterface(JS_INTERFACE_NAME)
        }
    }

    /**
     * 자바스크립트에서 호출되는 실제 chokepoint
     */
    private class JsBridge(private val webView: WebView) {
        /**
         * Only methods carrying this annotation are reachable from page script; this single entry
         * point routes every command by name.
         */
        @JavascriptInterface
        fun executeCommand(command: String, paramString: String?, callbackFunction: String?) {
            // 1. 보안 검증 (Callback function name pattern)
            if (callbackFunction != null && !callbackFunction.matches(CALLBACK_PATTERN)) {
                // The callback name is later spliced into evaluateJavascript as "name(arg)", so
                // anything beyond identifier and dot characters is refused before any handler
                // runs.
                Timber.w("Invalid callback function name rejected: $callbackFunction")
                return
            }

            // 2. JSON 파싱
            val params = if (!paramString.isNullOrEmpty()) {
                try {
                    // Gson turns every JSON number into Double under Map<String, Any?>, which is
                    // why handlers cast numeric params to Double.
                    val type = object : TypeToken<Map<String, Any?>>() {}.type
                    // A JSON literal null parses to null, so it is mapped to an empty map to keep
                    // params non-null.
                    gson.fromJson(paramString, type) ?: emptyMap<String, Any?>()
                } catch (e: Exception) {
                    Timber.w("Failed to parse params for command '$command': ${e.message}")
                    emptyMap()
                }
            } else {
                emptyMap()
            }

            // 3. 핸들러 실행
            val handler = handlerMap[webView]?.get(command)
            if (handler != null) {
                // A non-null return value is sent to the callback function as a JSON string;
                // handlers that answer on their own return null.
                handler.invoke(params, callbackFunction)?.let { result ->
                    callbackFunction?.let { callback ->
                        val jsCode = "$callback(${JSONObject.quote(gson.toJson(result))})"
                        webView.post { webView.evaluateJavascript(jsCode, null) }
                    }
                }
            } else {
                Timber.w("No handler registered for command: $command")
            }
        }
    }

    // 허용되는 콜백 함수명 패턴
    private val CALLBACK_PATTERN = Regex("^[a-zA-Z_$][a-zA-Z0-9_.$]*$")
}
