/*
 * Lets the web page read and write string values in the app's web key-value storage through
 * PreferenceUtils. setValue also mirrors the accessToken and refreshToken keys into
 * JwtTokenManager, so a token written by the page reaches the native token holder at once.
 * getValue answers through the callback, while setValue only returns a status string.
 */
package com.pelrerio.platform.web.interface_

import android.webkit.WebView
import com.pelrerio.platform.manager.JwtTokenManager
import com.pelrerio.platform.utils.PreferenceUtils
import com.pelrerio.platform.web.WebAppInterfaceManager
import org.json.JSONObject
import timber.log.Timber

/**
 * 저장소(Storage) 관련 커맨드 핸들러
 */
object StorageCommands {

    const val GET_VALUE = "getValue"
    const val SET_VALUE = "setValue"

    fun registerHandlers(webView: WebView) {
        // getValue
        WebAppInterfaceManager.registerHandler(webView, GET_VALUE) { params, callback ->
            Timber.tag("[WebBridge]").d("Web 요청 : getValue $params")
            // A missing or non-String key ends the handler with the string "Missing key" and no
            // callback call.
            val key = params["key"] as? String ?: return@registerHandler "Missing key"
            val value = PreferenceUtils.getWebKeyValue(webView.context, key)
            val jsonObject = JSONObject().apply {
                put("key", key)
                // If value is null, org.json's put removes the name, so the page would see only
                // key.
                put("value", value)
            }
            val escapedJson = JSONObject.quote(jsonObject.toString())
            webView.post {
                webView.evaluateJavascript("$callback($escapedJson)", null)
            }
            null
        }

        // setValue
        WebAppInterfaceManager.registerHandler(webView, SET_VALUE) { params, callback ->
            // 값(토큰 등)은 로그에 남기지 않음
            Timber.tag("[WebBridge]").d("setValue ${params - "value"}")
            val key = params["key"] as? String ?: return@registerHandler "Missing key"
            // A missing value is stored as an empty string rather than rejected.
            val value = params["value"] as? String ?: ""

            // 웹 전용 스토리지에 저장
            val context = webView.context
            PreferenceUtils.setWebKeyValue(context, key, value)

            // 토큰 키인 경우 즉시 동기화
            when (key) {
                "accessToken" -> {
                    // saveTokens takes both tokens, so the other one is carried over from current
                    // state, or "" if none; e.g. setting accessToken "a" with no refresh token
                    // saves ("a", "").
                    val currentRefresh = JwtTokenManager.refreshToken ?: ""
                    JwtTokenManager.saveTokens(context, value, currentRefresh)
                }
                "refreshToken" -> {
                    val currentAccess = JwtTokenManager.accessToken ?: ""
                    JwtTokenManager.saveTokens(context, currentAccess, value)
                }
            }

            "Stored key=$key"
        }
    }
}
