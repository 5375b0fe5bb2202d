// Stand-in for the Kakao SDK share (not served by any registry here): builds the KakaoTalk
// intent for a custom template; KakaoTalk itself shows and sends the message.
package com.kakao.sdk.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.kakao.sdk.share.model.SharingResult

class ShareClient private constructor() {
    fun isKakaoTalkSharingAvailable(context: Context): Boolean =
        context.packageManager.getLaunchIntentForPackage(KAKAO_TALK) != null

    fun shareCustom(
        context: Context,
        templateId: Long,
        templateArgs: Map<String, String>? = null,
        callback: (SharingResult?, Throwable?) -> Unit
    ) {
        if (!isKakaoTalkSharingAvailable(context)) {
            return callback(null, IllegalStateException("KakaoTalk is not installed"))
        }
        // The real client checks the template with Kakao's server first; this builds the intent
        // offline.
        val uri = Uri.parse("kakaolink://send").buildUpon()
            .appendQueryParameter("template_id", templateId.toString())
            .apply { templateArgs?.forEach { (key, value) -> appendQueryParameter(key, value) } }
            .build()
        callback(SharingResult(Intent(Intent.ACTION_VIEW, uri).setPackage(KAKAO_TALK)), null)
    }

    companion object {
        internal const val KAKAO_TALK = "com.kakao.talk"
        val instance = ShareClient()
    }
}
