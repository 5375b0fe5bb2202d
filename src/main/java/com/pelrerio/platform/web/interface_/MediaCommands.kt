/*
 * Registers two WebView bridge commands that ask the hosting MainActivity's view model to open the
 * gallery or camera for one photo, or the gallery for several photos. Neither handler uploads
 * anything or answers on success. On the UI thread, each stores the page's callback name on the
 * view model and then sets a request value. If the WebView's context is not a MainActivity,
 * nothing happens and the page gets no answer. The only exception is takePhotos with a count of
 * zero or less, which answers with an error at once.
 */
package com.pelrerio.platform.web.interface_

import android.webkit.WebView

import com.pelrerio.platform.activity.MainActivity
import com.pelrerio.platform.web.WebAppInterfaceManager

import timber.log.Timber

/**
 * 미디어(사진) 관련 웹 인터페이스 커맨드
 * - 사진 촬영 및 업로드
 * - 다중 사진 선택
 */
object MediaCommands {

    // Command constants
    const val TAKE_PHOTO = "takePhoto"
    const val TAKE_PHOTOS = "takePhotos"

    /**
     * 미디어 관련 명령어 핸들러 등록
     */
    fun registerHandlers(webView: WebView) {
        // 사진 촬영 또는 갤러리 선택
        WebAppInterfaceManager.registerHandler(webView, TAKE_PHOTO) { params, callbackName ->
            Timber.tag("[WebBridge]").d("Web 요청 : takePhoto $params")
            // A numeric method param arrives here as Double; a missing or non-numeric value falls
            // back to 0 (gallery), and toInt truncates, so 1.9 becomes 1 (camera).
            val method = (params["method"] as? Double)?.toInt() ?: 0 // 0: GALLERY, 1: CAMERA

            val context = webView.context
            // Activity를 통해 ViewModel에 접근하여 카메라/갤러리 실행
            if (context is MainActivity) {
                context.runOnUiThread {
                    val activity = (webView.context as? MainActivity)
                    val currentViewModel = activity?.viewModel ?: return@runOnUiThread

                    // The callback name is stored before the request flag is set, so it is already
                    // in place when the request is raised.
                    currentViewModel.imageUploadCallback.value = callbackName

                    when (method) {
                        0 -> { // GALLERY
                            currentViewModel.requestGalleryUpload.value = true
                        }
                        1 -> { // CAMERA
                            currentViewModel.requestCameraUpload.value = true
                        }
                        else -> {
                            Timber.tag("[WebBridge]").d("Unknown takePhoto method: $method")
                        }
                    }
                }
            }
            null
        }

        // 다중 사진 선택
        WebAppInterfaceManager.registerHandler(webView, TAKE_PHOTOS) { params, callbackName ->
            Timber.tag("[WebBridge]").d("Web 요청 : takePhotos $params")
            // A missing or non-numeric maxCount defaults to 1; 0 or a negative value, such as -2,
            // gets the cancelled answer below instead.
            val maxCount = (params["maxCount"] as? Double)?.toInt() ?: 1

            if (maxCount <= 0) {
                callbackName?.let { callback ->
                    webView.post {
                        // This answer is hand-written JSON inside single quotes, with success and
                        // cancelled keys rather than the result codes of other commands.
                        webView.evaluateJavascript("$callback('{\"success\":false,\"message\":\"maxCount must be greater than 0\",\"cancelled\":true}')", null)
                    }
                }

                return@registerHandler null
            }

            val context = webView.context
            // Activity를 통해 ViewModel에 접근하여 다중 갤러리 실행
            if (context is MainActivity) {
                context.runOnUiThread {
                    val activity = (webView.context as? MainActivity)
                    val currentViewModel = activity?.viewModel

                    // Unlike takePhoto, a null view model here skips each assignment separately,
                    // so no flag is raised.
                    currentViewModel?.multiImageUploadCallback?.value = callbackName
                    currentViewModel?.maxImageCount?.value = maxCount

                    currentViewModel?.requestMultiGalleryUpload?.value = true
                }
            }
            null
        }
    }
}
