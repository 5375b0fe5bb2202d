/*
 * Uploads several gallery URIs in one call and hands the single outcome to the JavaScript function
 * named by multiImageUploadCallback, evaluated on webView.
 */
package com.pelrerio.platform.ui.view

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.pelrerio.platform.utils.ImageUploadUtils
import com.pelrerio.platform.viewmodel.MainViewModel
import com.pelrerio.platform.web.PelreRioWebView
import org.json.JSONObject

suspend fun legacyGalleryUploadEffect(
    context: Context,
    uris: List<Uri>,
    viewModel: MainViewModel,
    webView: PelreRioWebView
) {
    // uploadMultipleImagesFromUris invokes this. A success with a non-null result forwards that
    // result string quoted as it is, and anything else sends a fixed failure JSON. For example,
    // (true, null) still reports failure.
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
        uris,
        callback
    )
}
