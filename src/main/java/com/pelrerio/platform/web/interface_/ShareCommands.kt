/*
 * Bridges two share requests from the web page to Android: shareKakao sends a custom template
 * through KakaoTalk, or through the web sharer in a Custom Tab when KakaoTalk sharing is not
 * available, and share opens the system chooser with an ACTION_SEND text intent. Both handlers
 * read string params from the request map, need the WebView's context to be an Activity, and
 * report back by evaluating the page's callback with a JSON string. The two use different result
 * shapes: shareKakao sends result, code and message, while share sends resultCode (0 or -1) and
 * message.
 */
package com.pelrerio.platform.web.interface_

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.WebView
import com.kakao.sdk.common.util.KakaoCustomTabsClient
import com.kakao.sdk.share.ShareClient
import com.kakao.sdk.share.WebSharerClient
import com.pelrerio.platform.web.WebAppInterfaceManager
import org.json.JSONObject
import timber.log.Timber

/**
 * 공유 관련 커맨드 핸들러
 */
object ShareCommands {

    const val SHARE_KAKAO = "shareKakao"
    const val SHARE = "share"

    /**
     * Registers both handlers for the given WebView under SHARE_KAKAO and SHARE; each handler
     * returns null and reports its outcome through the callback instead.
     */
    fun registerHandlers(webView: WebView) {
        // 카카오톡 공유
        WebAppInterfaceManager.registerHandler(webView, SHARE_KAKAO) { params, callback ->
            Timber.tag("[WebBridge]").d("Web 요청 : shareKakao $params")
            // Any missing or non-String param falls back to a fixed placeholder, so the template
            // always gets all four arguments.
            val title = params["title"] as? String ?: "공유 테스트"
            val description = params["description"] as? String ?: "공유하기를 테스트합니다."
            val imageUrl = params["image_url"] as? String ?: "https://mud-kage.kakao.com/dn/Q2iNx/btqgeRgV54P/VLdBs9cvyn8BJXB3o7N8UK/kakaolink40_original.png"
            val url = params["url"] as? String ?: "https://m.dev.webapp.example"
            // Starting activities needs an Activity; without one the page gets a FAILED result and
            // the handler stops here.
            val context = webView.context as? Activity ?: run {
                val errorResult = JSONObject().apply {
                    put("result", false)
                    put("code", "FAILED")
                    put("message", "Context is not Activity")
                }
                // quote turns the JSON text into a JavaScript string literal, so the callback
                // receives a string such as "{\"result\":false,...}" that the page must parse, and
                // quotes or line breaks in messages are escaped.
                val escapedJson = JSONObject.quote(errorResult.toString())
                // evaluateJavascript must run on the WebView's UI thread, so the call is posted
                // rather than made directly.
                webView.post {
                    webView.evaluateJavascript("$callback($escapedJson)", null)
                }
                return@registerHandler null
            }
            try {
                // When KakaoTalk can share, the SDK builds the share intent; otherwise the same
                // template is shared through a web URL.
                if (ShareClient.instance.isKakaoTalkSharingAvailable(context)) {
                    // The keys are the template's argument names, filled from the request or the
                    // defaults above.
                    val templateArgs = mapOf(
                        "title" to title,
                        "description" to description,
                        "image_url" to imageUrl,
                        "url" to url
                    )
                    val customTemplateId: Long = 123782
                    // The result arrives in this lambda; on success the SDK hands back an intent
                    // that must be started here to open KakaoTalk, and SUCCESS is sent only after
                    // that start.
                    ShareClient.instance.shareCustom(context, customTemplateId, templateArgs) { sharingResult, error ->
                        if (error != null) {
                            Timber.tag("[WebBridge]").d("카카오톡 공유 실패: ${error.message}")
                            val errorResult = JSONObject().apply {
                                put("result", false)
                                put("code", "FAILED")
                                put("message", "카카오톡 공유 실패: ${error.message}")
                            }
                            val escapedJson = JSONObject.quote(errorResult.toString())
                            webView.post {
                                webView.evaluateJavascript("$callback($escapedJson)", null)
                            }
                        } else if (sharingResult != null) {
                            Timber.tag("[WebBridge]").d("카카오톡 공유 성공")
                            context.startActivity(sharingResult.intent)
                            val successResult = JSONObject().apply {
                                put("result", true)
                                put("code", "SUCCESS")
                                put("message", "카카오톡 공유 성공")
                            }
                            val escapedJson = JSONObject.quote(successResult.toString())
                            webView.post {
                                webView.evaluateJavascript("$callback($escapedJson)", null)
                            }
                        }
                    }
                } else {
                    val templateArgs = mapOf(
                        "title" to title,
                        "description" to description,
                        "image_url" to imageUrl,
                        "url" to url
                    )
                    val customTemplateId: Long = 123782
                    // makeCustomUrl turns the same template id and arguments into a share URL for
                    // a browser.
                    val shareUrl = WebSharerClient.instance.makeCustomUrl(customTemplateId, templateArgs)
                    try {
                        KakaoCustomTabsClient.openWithDefault(context, shareUrl)
                    } catch (e: UnsupportedOperationException) {
                        // CT 지원 X
                    }
                    try {
                        KakaoCustomTabsClient.open(context, shareUrl)
                    } catch (e: ActivityNotFoundException) {
                        // 인터넷 브라우저 없음
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown while checking availability or building the share end up here
                // and are reported as FAILED with the exception message.
                Timber.tag("[WebBridge]").d("shareKakao 오류: ${e.message}")
                val errorResult = JSONObject().apply {
                    put("result", false)
                    put("code", "FAILED")
                    put("message", "카카오 공유 오류: ${e.message}")
                }
                val escapedJson = JSONObject.quote(errorResult.toString())
                webView.post {
                    webView.evaluateJavascript("$callback($escapedJson)", null)
                }
            }
            // Null return, since any result is delivered through the callback.
            null
        }

        // 안드로이드 기본 공유 시트
        WebAppInterfaceManager.registerHandler(webView, SHARE) { params, callback ->
            Timber.tag("[WebBridge]").d("Web 요청 : share $params")
            // Missing params become empty strings, so the isNotEmpty checks below decide what is
            // shared; type defaults to text/plain.
            val title = params["title"] as? String ?: ""
            val text = params["text"] as? String ?: ""
            val url = params["url"] as? String ?: ""
            val type = params["type"] as? String ?: "text/plain"
            // Same Activity check as shareKakao, but in this handler's resultCode format.
            val context = webView.context as? Activity ?: run {
                val errorResult = JSONObject().apply {
                    put("resultCode", -1)
                    put("message", "Context is not Activity")
                }
                val escapedJson = JSONObject.quote(errorResult.toString())
                webView.post {
                    webView.evaluateJavascript("$callback($escapedJson)", null)
                }
                return@registerHandler null
            }
            try {
                // 공유할 텍스트 내용 구성
                val contentBuilder = StringBuilder()
                // Parts are joined by a blank line only between non-empty ones, e.g. title "A", no
                // text and url "u" give "A\n\nu", with no trailing separator.
                if (title.isNotEmpty()) {
                    contentBuilder.append(title)
                    if (text.isNotEmpty() || url.isNotEmpty()) contentBuilder.append("\n\n")
                }
                if (text.isNotEmpty()) {
                    contentBuilder.append(text)
                    if (url.isNotEmpty()) contentBuilder.append("\n\n")
                }
                if (url.isNotEmpty()) {
                    contentBuilder.append(url)
                }

                val shareContent = contentBuilder.toString()
                // With title, text and url all empty there is nothing to send, so -1 is reported
                // and no chooser opens.
                if (shareContent.isEmpty()) {
                    val errorResult = JSONObject().apply {
                        put("resultCode", -1)
                        put("message", "No content to share")
                    }
                    val escapedJson = JSONObject.quote(errorResult.toString())
                    webView.post {
                        webView.evaluateJavascript("$callback($escapedJson)", null)
                    }
                    return@registerHandler null
                }

                // 공유 인텐트 생성
                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, shareContent)
                    // The title is also set as EXTRA_SUBJECT, in addition to heading EXTRA_TEXT.
                    if (title.isNotEmpty()) {
                        putExtra(Intent.EXTRA_SUBJECT, title)
                    }
                    // this. is needed because inside apply the bare name type refers to the local
                    // variable, not the intent's property.
                    this.type = type
                }

                // 공유 다이얼로그 표시
                val chooser = Intent.createChooser(shareIntent, "공유하기")
                // startActivity runs on the UI thread and has its own catch, because this block
                // may run after the outer try has already finished.
                context.runOnUiThread {
                    try {
                        context.startActivity(chooser)
                        
                        // 공유 다이얼로그가 열렸음을 알림 (실제 공유 완료 여부는 사용자가 선택한 앱에 따라 다름)
                        val successResult = JSONObject().apply {
                            put("resultCode", 0)
                            put("message", "Share dialog opened successfully")
                        }
                        val escapedJson = JSONObject.quote(successResult.toString())
                        webView.post {
                            webView.evaluateJavascript("$callback($escapedJson)", null)
                        }
                    } catch (e: Exception) {
                        Timber.tag("[WebBridge]").d("Error opening share dialog: ${e.message}")
                        val errorResult = JSONObject().apply {
                            put("resultCode", -1)
                            put("message", "Failed to open share dialog: ${e.message}")
                        }
                        val escapedJson = JSONObject.quote(errorResult.toString())
                        webView.post {
                            webView.evaluateJavascript("$callback($escapedJson)", null)
                        }
                    }
                }
            } catch (e: Exception) {
                // Covers failures while building the intent or the chooser.
                Timber.tag("[WebBridge]").d("Error in share function: ${e.message}")
                val errorResult = JSONObject().apply {
                    put("resultCode", -1)
                    put("message", "Error: ${e.message}")
                }
                val escapedJson = JSONObject.quote(errorResult.toString())
                webView.post {
                    webView.evaluateJavascript("$callback($escapedJson)", null)
                }
            }
            null
        }
    }
}
