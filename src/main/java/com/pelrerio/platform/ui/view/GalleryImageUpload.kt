/*
 * Uploads one image picked from the gallery and reports the outcome to the JavaScript callback
 * named in the view model. The flow matches the camera upload, but the Uri comes in as a plain
 * argument.
 */
package com.pelrerio.platform.ui.view

import android.content.Context
import android.net.Uri
import android.webkit.WebView

import com.google.gson.Gson
import com.pelrerio.platform.utils.ImageUploadUtils
import com.pelrerio.platform.viewmodel.MainViewModel
import com.dortalor.basic2.webview.WebViewModule

import org.json.JSONObject

suspend fun uploadGalleryImage(
    context: Context,
    uri: Uri,
    viewModel: MainViewModel,
    getTopWebView: () -> WebView,
    webView: WebViewModule
) {
    // upload single image
    val uploadedUrl = ImageUploadUtils.uploadImageFromUri(context, uri).getOrNull()
    // getOrNull turns any upload failure into null, so every error takes this branch.
    if (uploadedUrl == null) {
        val errJson = Gson().toJson(mapOf("success" to false, "message" to "File upload fail"))
        val arg = JSONObject.quote(errJson)
        // With no callback registered, the error is dropped silently.
        viewModel.imageUploadCallback.value?.let { webView.evaluateJavascript("$it($arg)", null) }
        return
    }
    val callback = viewModel.imageUploadCallback.value
    val topWebView = getTopWebView()
    ImageUploadUtils.handleFileUploadResult(context, uploadedUrl, callback, topWebView)
}
