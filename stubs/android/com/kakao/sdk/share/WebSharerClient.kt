// Stand-in for the Kakao SDK share (not served by any registry here): the web sharer page's URL.
package com.kakao.sdk.share

import android.net.Uri
import org.json.JSONObject

class WebSharerClient private constructor() {
    /**
     * The real URL also carries the app key.
     */
    fun makeCustomUrl(templateId: Long, templateArgs: Map<String, String>? = null): Uri =
        Uri.parse("https://sharer.kakao.com/picker/link").buildUpon()
            .appendQueryParameter("template_id", templateId.toString())
            .appendQueryParameter("template_args", JSONObject(templateArgs ?: emptyMap<String, String>()).toString())
            .build()

    companion object {
        val instance = WebSharerClient()
    }
}
