// Stand-in for the Kakao SDK (not served by any registry here): what a KakaoTalk share hands back.
package com.kakao.sdk.share.model

import android.content.Intent

/**
 * The real result also carries warning and argument messages.
 */
data class SharingResult(val intent: Intent)
