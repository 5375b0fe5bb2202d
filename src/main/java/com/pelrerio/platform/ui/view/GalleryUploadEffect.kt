/*
 * Uploads a single URI picked from the gallery. If uploadImageFromUri yields no result, getOrNull
 * gives null and a fixed failure JSON string is sent to the callback on webView. A success goes to
 * handleFileUploadResult, targeting whatever getTopWebView() returns at that moment.
 */
package com.pelrerio.platform.ui.view

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.google.gson.Gson
import com.pelrerio.platform.utils.ImageUploadUtils
import com.pelrerio.platform.viewmodel.MainViewModel
import com.pelrerio.platform.web.PelreRioWebView
import org.json.JSONObject

suspend fun galleryUploadEffect(
    context: Context,
    uri: Uri,
    viewModel: MainViewModel,
    getTopWebView: () -> WebView?,
    webView: PelreRioWebView
) {
    val result = ImageUploadUtils.uploadImageFromUri(context, uri).getOrNull()

    if (result == null) {
        val json = JSONObject.quote(
            Gson().toJson(
                mapOf(
                    "success" to false,
                    "message" to "File upload fail"
                )
            )
        )

        // If no callback name is registered, the failure is not reported.
        viewModel.imageUploadCallback.value?.let {
            webView.evaluateJavascript("$it($json)", null)
        }
        return
    }

    ImageUploadUtils.handleFileUploadResult(
        context,
        result,
        viewModel.imageUploadCallback.value,
        getTopWebView()
    )
}
