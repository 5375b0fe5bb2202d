/*
 * Registers five named handlers on a WebView through WebAppInterfaceManager, so page scripts can
 * copy text to the clipboard, open the SMS composer, read app and device details, or save a Base64
 * image to the shared Pictures collection. Each handler reads string values from its params map,
 * does one device action and builds a small JSON result. Most handlers reply by running the
 * page-supplied callback through evaluateJavascript with that JSON passed as a quoted string, then
 * return null. The device-info handler instead returns Gson JSON text from the lambda. Every
 * handler captures the WebView given to registerHandlers, using it both as the Context source and
 * as the target of the reply.
 */
package com.pelrerio.platform.web.interface_

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.WebView

import com.google.gson.Gson
import com.pelrerio.platform.web.WebAppInterfaceManager

import org.json.JSONObject

import timber.log.Timber

/**
 * 디바이스 관련 웹 브릿지 명령어
 * - 버전 정보, 디바이스 정보, 클립보드, SMS 등
 */
object DeviceCommands {
    /**
     * Command names the page uses to address each handler; each one is passed to registerHandler
     * as the key for its lambda.
     */
    const val GET_VERSION_INFO = "getVersionInfo"
    const val GET_DEVICE_INFO = "getDeviceInfo"
    const val CLIPBOARD = "clipboard"
    const val SMS = "sms"
    const val SAVE_BASE64_IMAGE = "saveBase64Image"
    /**
     * One Gson instance shared by every call, used only to serialise the device-info map.
     */
    private val gson = Gson()

    /**
     * Must be called once for each WebView that should answer these commands, because every lambda
     * is bound to that WebView's context and reply target.
     */
    fun registerHandlers(webView: WebView) {
        // 클립보드
        WebAppInterfaceManager.registerHandler(webView, CLIPBOARD) { params, callback ->
            Timber.tag("[WebBridge]").d("Web 요청 : $CLIPBOARD $params")
            // A missing or non-string msg becomes an empty string, so the clipboard is still
            // overwritten and the reply still reports SUCCESS.
            val msg = params["msg"] as? String ?: ""
            // The WebView's context supplies the system ClipboardManager; "clip" is only the label
            // on the plain-text ClipData.
            val clipboard = webView.context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val clip = android.content.ClipData.newPlainText("clip", msg)
            clipboard.setPrimaryClip(clip)
            val result = JSONObject().apply {
                put("result", true)
                put("code", "SUCCESS")
            }
            // JSONObject.quote turns the JSON text into a JavaScript string literal, so the
            // callback gets a string such as "{\"result\":true,\"code\":\"SUCCESS\"}" that the
            // page has to parse itself.
            val resultString = JSONObject.quote(result.toString())
            // post queues the script on the WebView's message queue, whichever thread the handler
            // runs on, because WebView methods must be called from the UI thread.
            webView.post { webView.evaluateJavascript("$callback($resultString)", null) }
            // Null is returned because the answer has already gone out through the callback.
            null
        }

        // SMS
        WebAppInterfaceManager.registerHandler(webView, SMS) { params, callback ->
            Timber.tag("[WebBridge]").d("Web 요청 : $SMS $params")
            // Without a body the composer opens with fixed default text, and a missing url counts
            // as empty.
            val msg = params["body"] as? String ?: "테스트 공유입니다"
            val url = params["url"] as? String ?: ""
            val context = webView.context
            // startActivity and runOnUiThread need an Activity, so any other context type gets
            // FAILED with no composer opened.
            if (context is Activity) {
                try {
                    // The URL is appended after one space only when it is present: body "Hi" with
                    // url "u" gives "Hi u", and with no url it gives "Hi".
                    val fullText = buildString {
                        append(msg)
                        if (url.isNotEmpty()) {
                            append(" ")
                            append(url)
                        }
                    }
                    // ACTION_SENDTO with a bare "smsto:" URI opens a messaging app with no
                    // recipient, and sms_body pre-fills the text.
                    val intent = Intent(Intent.ACTION_SENDTO).apply {
                        data = Uri.parse("smsto:")
                        putExtra("sms_body", fullText)
                    }
                    // When no installed app can handle the intent, the reply is NOT_SUPPORTED and
                    // startActivity is never called, so ActivityNotFoundException cannot occur
                    // here.
                    if (intent.resolveActivity(context.packageManager) != null) {
                        // The launch and its SUCCESS or FAILED reply both happen later on the UI
                        // thread, so the outer try cannot catch failures from startActivity.
                        context.runOnUiThread {
                            try {
                                context.startActivity(intent)
                                val result = JSONObject().apply {
                                    put("result", true)
                                    put("code", "SUCCESS")
                                }
                                val resultString = JSONObject.quote(result.toString())
                                webView.post { webView.evaluateJavascript("$callback($resultString)", null) }
                            } catch (e: Exception) {
                                Timber.tag("[WebBridge]").d("Error opening SMS app: ${e.message}")
                                val result = JSONObject().apply {
                                    put("result", false)
                                    put("code", "FAILED")
                                }
                                val resultString = JSONObject.quote(result.toString())
                                webView.post { webView.evaluateJavascript("$callback($resultString)", null) }
                            }
                        }
                    } else {
                        // Sent when no SMS-capable app resolves the intent.
                        val result = JSONObject().apply {
                            put("result", false)
                            put("code", "NOT_SUPPORTED")
                        }
                        val resultString = JSONObject.quote(result.toString())
                        webView.post { webView.evaluateJavascript("$callback($resultString)", null) }
                    }
                } catch (e: Exception) {
                    // Catches failures while building or resolving the intent and reports them as
                    // FAILED.
                    Timber.tag("[WebBridge]").d("Error in SMS function: ${e.message}")
                    val result = JSONObject().apply {
                        put("result", false)
                        put("code", "FAILED")
                    }
                    val resultString = JSONObject.quote(result.toString())
                    webView.post { webView.evaluateJavascript("$callback($resultString)", null) }
                }
            } else {
                // Reached when the WebView's context is not an Activity.
                val result = JSONObject().apply {
                    put("result", false)
                    put("code", "FAILED")
                }
                val resultString = JSONObject.quote(result.toString())
                webView.post { webView.evaluateJavascript("$callback($resultString)", null) }
            }
            // Every branch above has already replied or scheduled its reply through the callback.
            null
        }

        // 디바이스 정보
        WebAppInterfaceManager.registerHandler(webView, GET_DEVICE_INFO) { params, callback ->
            Timber.tag("[WebBridge]").d("$GET_DEVICE_INFO $params")
            // Version name and version code are read in separate try blocks, so a failure in one
            // leaves only that field as an empty string.
            val context = webView.context
            val packageManager = context.packageManager
            val packageName = context.packageName
            var versionName = ""
            var versionCode = ""
            try {
                // versionName may be null, and that case is mapped to an empty string.
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                versionName = packageInfo.versionName ?: ""
            } catch (e: Exception) { }
            try {
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                // longVersionCode exists from API 28 (P) onwards; older releases fall back to the
                // deprecated int versionCode, and both are sent as strings.
                versionCode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode.toString()
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toString()
                }
            } catch (e: Exception) { }
            // ANDROID_ID from Settings.Secure is sent as deviceId together with the Build brand,
            // model and OS release.
            val deviceId = android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
            val info = mapOf(
                "brand" to android.os.Build.BRAND,
                "model" to android.os.Build.MODEL,
                "osVersion" to android.os.Build.VERSION.RELEASE,
                "appVersionName" to versionName,
                "appVersionCode" to versionCode,
                "deviceId" to deviceId
            )
            // The JSON text is the lambda's return value; the callback is not invoked by this
            // handler.
            gson.toJson(info)
        }

        // 버전 정보
        WebAppInterfaceManager.registerHandler(webView, GET_VERSION_INFO) { params, callback ->
            Timber.tag("[WebBridge]").d("Web 요청 : $GET_VERSION_INFO $params")
            val context = webView.context
            val packageManager = context.packageManager
            val packageName = context.packageName
            // Reads the same name and code fields as the device-info handler, but replies through
            // the callback and returns null.
            var versionName = ""
            var versionCode = ""
            try {
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                versionName = packageInfo.versionName ?: ""
            } catch (e: Exception) { }
            try {
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                versionCode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode.toString()
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toString()
                }
            } catch (e: Exception) { }
            // The result keys are version and code, so here code carries the version code and not
            // a status string.
            val result = JSONObject().apply {
                put("version", versionName)
                put("code", versionCode)
            }
            val resultString = JSONObject.quote(result.toString())
            webView.post { webView.evaluateJavascript("$callback($resultString)", null) }
            null
        }

        // Base64 이미지 저장 (Scoped Storage 방식)
        WebAppInterfaceManager.registerHandler(webView, SAVE_BASE64_IMAGE) { params, callback ->
            Timber.tag("[WebBridge]").d("Web 요청 : $SAVE_BASE64_IMAGE $params")
            val base64String = params["base64"] as? String ?: ""
            // When no fileName is given, the name is image_ followed by the current epoch
            // milliseconds and .jpg.
            val fileName = params["fileName"] as? String ?: "image_${System.currentTimeMillis()}.jpg"
            val context = webView.context
            
            // Non-Activity contexts are rejected before any decoding, with the reason placed in
            // message.
            if (context !is Activity) {
                val result = JSONObject().apply {
                    put("result", false)
                    put("code", "FAILED")
                    put("message", "Context is not Activity")
                }
                val resultString = JSONObject.quote(result.toString())
                webView.post { webView.evaluateJavascript("$callback($resultString)", null) }
                // Labelled return ends only this lambda and hands null back to registerHandler's
                // caller.
                return@registerHandler null
            }

            try {
                // An empty or missing base64 string is reported as FAILED before MediaStore is
                // touched, so no empty entry gets inserted.
                if (base64String.isEmpty()) {
                    val result = JSONObject().apply {
                        put("result", false)
                        put("code", "FAILED")
                        put("message", "Base64 string is empty")
                    }
                    val resultString = JSONObject.quote(result.toString())
                    webView.post { webView.evaluateJavascript("$callback($resultString)", null) }
                    return@registerHandler null
                }

                // Base64 디코딩
                val base64Data = if (base64String.contains(",")) {
                    // A data URL such as "data:image/png;base64,AAAA" keeps only the text after
                    // the last comma, "AAAA"; plain Base64 is used as it is.
                    base64String.split(",").last()
                } else {
                    base64String
                }

                // Malformed Base64 makes decode throw IllegalArgumentException, which is reported
                // by the catch below.
                val imageBytes = Base64.decode(base64Data, Base64.DEFAULT)

                // MediaStore를 사용하여 이미지 저장
                val contentValues = android.content.ContentValues().apply {
                    // The display name is the caller's fileName, and the MIME type is always
                    // image/jpeg whatever the decoded bytes contain.
                    put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    // RELATIVE_PATH exists only from API 29 (Q), so on older releases the entry
                    // goes to the collection's default location.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, android.os.Environment.DIRECTORY_PICTURES)
                    }
                }

                val contentResolver = context.contentResolver
                // insert returns null when the provider cannot create the row, and that case goes
                // to the else branch below.
                val uri = contentResolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                
                if (uri != null) {
                    // use closes the stream even if write throws; the exception then reaches the
                    // catch and is reported as FAILED.
                    contentResolver.openOutputStream(uri)?.use { outputStream ->
                        outputStream.write(imageBytes)
                        outputStream.flush()
                    }

                    // On success the reply carries the new content URI and the file name that was
                    // actually used.
                    val result = JSONObject().apply {
                        put("result", true)
                        put("code", "SUCCESS")
                        put("message", "Image saved successfully")
                        put("uri", uri.toString())
                        put("fileName", fileName)
                    }
                    val resultString = JSONObject.quote(result.toString())
                    webView.post { webView.evaluateJavascript("$callback($resultString)", null) }
                } else {
                    val result = JSONObject().apply {
                        put("result", false)
                        put("code", "FAILED")
                        put("message", "Failed to create media store entry")
                    }
                    val resultString = JSONObject.quote(result.toString())
                    webView.post { webView.evaluateJavascript("$callback($resultString)", null) }
                }
            } catch (e: Exception) {
                // Any exception from decode, insert or the write ends here, and its message is
                // copied into the reply.
                Timber.tag("[WebBridge]").d("Error saving base64 image: ${e.message}")
                val result = JSONObject().apply {
                    put("result", false)
                    put("code", "FAILED")
                    put("message", "Error saving image: ${e.message}")
                }
                val resultString = JSONObject.quote(result.toString())
                webView.post { webView.evaluateJavascript("$callback($resultString)", null) }
            }
            // Each path above has already queued its reply, so the lambda returns null.
            null
        }
    }
}
