/*
 * Uploads the given image URIs together and reports one outcome to the JavaScript function named
 * in multiImageUploadCallback, run on webView, using the same callback logic as the legacy gallery
 * path.
 */
package com.pelrerio.platform.ui.view

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.pelrerio.platform.utils.ImageUploadUtils
import com.pelrerio.platform.viewmodel.MainViewModel
import com.pelrerio.platform.web.PelreRioWebView
import org.json.JSONObject

suspend fun multiImageUploadEffect(
    context: Context,
    limitedUris: List<Uri>,
    viewModel: MainViewModel,
    webView: PelreRioWebView
) {
    // Both branches pass through JSONObject.quote, so the page always receives JSON text as a
    // string argument. If no callback name is set, nothing is evaluated.
    val callback: (Boolean, String?) -> Unit = { success, result ->
        val payload =
            if (success && result != null)
                JSONObject.quote(result)
            else
                JSONObject.quote(
                    Gson().toJson(
                        mapOf(
                            "success" to false,
                            "message" to "Multi file upload fail"
                        )
                    )
                )

        viewModel.multiImageUploadCallback.value?.let {
            webView.evaluateJavascript("$it($payload)", null)
        }
    }

    ImageUploadUtils.uploadMultipleImagesFromUris(
        context,
        limitedUris,
        callback
    )
}
