// Stand-in for the Kakao SDK login (not served by any registry here). It signs nobody in by
// itself: a login opens KakaoTalk or the Kakao account page and waits for the user's answer,
// which arrives through answerLogin (who signed in, or null when the user cancelled).
package com.kakao.sdk.user

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.user.model.User

class UserApiClient private constructor() {
    private var pending: ((OAuthToken?, Throwable?) -> Unit)? = null
    private var signedIn: User? = null

    fun isKakaoTalkLoginAvailable(context: Context): Boolean =
        context.packageManager.getLaunchIntentForPackage(KAKAO_TALK) != null

    fun loginWithKakaoTalk(context: Context, callback: (OAuthToken?, Throwable?) -> Unit) {
        val intent = context.packageManager.getLaunchIntentForPackage(KAKAO_TALK)
            ?: return callback(null, ClientError(ClientErrorCause.NotSupported, "KakaoTalk is not installed"))
        pending = callback
        context.startActivity(intent)
    }

    fun loginWithKakaoAccount(context: Context, callback: (OAuthToken?, Throwable?) -> Unit) {
        pending = callback
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://kauth.kakao.com/oauth/authorize")))
    }

    /** The user's answer on the Kakao page: the account that signed in, or null for cancel. */
    fun answerLogin(user: User?) {
        val callback = pending ?: return
        pending = null
        signedIn = user
        if (user == null) callback(null, ClientError(ClientErrorCause.Cancelled))
        else callback(OAuthToken("kakao-${user.id}"), null)
    }

    /**
     * Answers from memory here; the real me() requests the profile from Kakao's API.
     */
    fun me(callback: (User?, Throwable?) -> Unit) {
        val user = signedIn
        if (user == null) callback(null, IllegalStateException("not logged in")) else callback(user, null)
    }

    /**
     * Always succeeds here; the real logout calls the server.
     */
    fun logout(callback: (Throwable?) -> Unit) {
        signedIn = null
        callback(null)
    }

    companion object {
        private const val KAKAO_TALK = "com.kakao.talk"
        val instance = UserApiClient()
    }
}
