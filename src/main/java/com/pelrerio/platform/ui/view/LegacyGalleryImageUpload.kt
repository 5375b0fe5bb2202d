/*
 * Uploads a list of images in one batch. The outcome goes to the JavaScript function named by
 * multiImageUploadCallback as one quoted JSON string, either the list of URLs or an error object.
 */
package com.pelrerio.platform.ui.view

import android.content.Context
import android.net.Uri

import com.google.gson.Gson
import com.pelrerio.platform.utils.ImageUploadUtils
import com.pelrerio.platform.viewmodel.MainViewModel
import com.dortalor.basic2.webview.WebViewModule

import org.json.JSONObject

suspend fun uploadLegacyGalleryImages(
    context: Context,
    uris: List<Uri>,
    viewModel: MainViewModel,
    webView: WebViewModule
) {
    // The lambda receives a success flag and the uploaded URLs as a JSON string.
    ImageUploadUtils.uploadMultipleImagesFromUris(context, uris) { success, urlsJson ->
        if (success && urlsJson != null) {
            val arg = JSONObject.quote(urlsJson)
            viewModel.multiImageUploadCallback.value
                ?.let { cb -> webView.evaluateJavascript("$cb($arg)", null) }
        } else {
            // Reached when the batch fails or returns null JSON, so the page always gets a single
            // error object.
            val errJson = Gson().toJson(mapOf("success" to false, "message" to "Multi file upload fail"))
            val arg = JSONObject.quote(errJson)
            viewModel.multiImageUploadCallback.value
                ?.let { cb -> webView.evaluateJavascript("$cb($arg)", null) }
        }
    }
}
