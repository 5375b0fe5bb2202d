/*
 * Uploads one camera-captured image and reports the outcome to the JavaScript callback named in
 * the view model. A failure goes back through the WebViewModule as a quoted JSON error. A success
 * passes the remote URL, callback name and topmost WebView to
 * ImageUploadUtils.handleFileUploadResult.
 */
package com.pelrerio.platform.ui.view

import android.content.Context
import android.net.Uri
import android.webkit.WebView

import androidx.compose.runtime.MutableState

import com.google.gson.Gson
import com.pelrerio.platform.utils.ImageUploadUtils
import com.pelrerio.platform.viewmodel.MainViewModel
import com.dortalor.basic2.webview.WebViewModule

import org.json.JSONObject

suspend fun uploadCameraImage(
    context: Context,
    viewModel: MainViewModel,
    getTopWebView: () -> WebView,
    imageUri: MutableState<Uri?>,
    webView: WebViewModule
) {
    // Throws if imageUri is still null, so callers must set it before calling.
    val uri = imageUri.value!!

    val uploadedUrl = ImageUploadUtils.uploadImageFromUri(context, uri).getOrNull()
    if (uploadedUrl == null) {
        val errJson = Gson().toJson(mapOf("success" to false, "message" to "File upload fail"))
        // quote turns the JSON into a JS string literal, so a callback named cb runs as
        // cb("{\"success\":false,...}").
        val arg = JSONObject.quote(errJson)
        viewModel.imageUploadCallback.value?.let { webView.evaluateJavascript("$it($arg)", null) }
        return
    }
    val callback = viewModel.imageUploadCallback.value
    val topWebView = getTopWebView()
    ImageUploadUtils.handleFileUploadResult(context, uploadedUrl, callback, topWebView)
}
