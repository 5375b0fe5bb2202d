/*
 * Uploads an already-limited list of images as one batch and calls the multi-image JavaScript
 * callback with the result. The URL JSON or an error object is passed as a quoted string literal,
 * so the page must parse it itself.
 */
package com.pelrerio.platform.ui.view

import android.content.Context
import android.net.Uri

import com.google.gson.Gson
import com.pelrerio.platform.utils.ImageUploadUtils
import com.pelrerio.platform.viewmodel.MainViewModel
import com.dortalor.basic2.webview.WebViewModule

import org.json.JSONObject

suspend fun uploadMultipleImages(
    context: Context,
    limitedUris: List<Uri>,
    viewModel: MainViewModel,
    webView: WebViewModule
) {
    // The caller sets how many Uris go in. Nothing here trims the list.
    ImageUploadUtils.uploadMultipleImagesFromUris(context, limitedUris) { success, remoteUrlsJson ->
        if (success && remoteUrlsJson != null) {
            // Quoting escapes the JSON's quotes, so cb("[\"url1\"]") is a valid script.
            val arg = JSONObject.quote(remoteUrlsJson)
            viewModel.multiImageUploadCallback.value
                ?.let { cb ->
                    webView.evaluateJavascript("$cb($arg)", null)
                }
        } else {
            val errJson = Gson().toJson(mapOf("success" to false, "message" to "Multi file upload fail"))
            val arg = JSONObject.quote(errJson)
            // A null callback name skips the script, and the failure goes unreported.
            viewModel.multiImageUploadCallback.value
                ?.let { cb ->
                    webView.evaluateJavascript("$cb($arg)", null)
                }
        }
    }
}
