/*
 * Handles the login SDK's result callbacks. On success it starts a profile request handled by
 * NaverProfileCallback. On failure or error it sends a result -1 object with empty id and email to
 * WebAppCommandsManager.naverSignInCallback, and nothing is sent when that callback is unset.
 */
package com.pelrerio.platform.manager

import android.util.Log
import com.navercorp.nid.oauth.NidOAuthLogin
import com.navercorp.nid.oauth.OAuthLoginCallback
import org.json.JSONObject

class NaverOAuthLoginCallback : OAuthLoginCallback {
    override fun onSuccess() {
        Log.i("TEST", "네이버 로그인 성공")
        val oAuthLoginInstance = NidOAuthLogin()
        // No result is sent here; the profile callback reports the outcome once the id and email
        // are known.
        oAuthLoginInstance.callProfileApi(NaverProfileCallback())
    }

    override fun onFailure(httpStatus: Int, message: String) {
        Log.e("TEST", "네이버 로그인 실패: $message")
        val obj = JSONObject().apply {
            put("result", -1)
            put("type", "naver")
            put("id", "")
            put("email", "")
        }
        WebAppCommandsManager.naverSignInCallback?.invoke(obj)
    }

    override fun onError(errorCode: Int, message: String) {
        Log.e("TEST", "네이버 로그인 에러: $message")
        val obj = JSONObject().apply {
            put("result", -1)
            put("type", "naver")
            put("id", "")
            put("email", "")
        }
        WebAppCommandsManager.naverSignInCallback?.invoke(obj)
    }

}
