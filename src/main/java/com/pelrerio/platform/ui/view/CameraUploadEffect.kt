/*
 * Uploads the image URI left by a camera capture and reports to the JavaScript callback named in
 * the view model: a failure goes to webView as a fixed JSON message, and a success goes through
 * handleFileUploadResult with the top WebView.
 */
package com.pelrerio.platform.ui.view

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.pelrerio.platform.utils.ImageUploadUtils
import com.pelrerio.platform.viewmodel.MainViewModel
import com.pelrerio.platform.web.PelreRioWebView
import org.json.JSONObject

suspend fun cameraUploadEffect(
    context: Context,
    viewModel: MainViewModel,
    getTopWebView: () -> WebView?,
    imageUri: MutableState<Uri?>,
    webView: PelreRioWebView
) {
    // The caller must set imageUri before calling; a null value throws here.
    val uri = imageUri.value!!

    val result = ImageUploadUtils.uploadImageFromUri(context, uri).getOrNull()

    if (result == null) {
        // JSONObject.quote turns the JSON into a JavaScript string literal, so the callback
        // receives a string rather than an object.
        val json = JSONObject.quote(
            Gson().toJson(
                mapOf(
                    "success" to false,
                    "message" to "File upload fail"
                )
            )
        )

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
