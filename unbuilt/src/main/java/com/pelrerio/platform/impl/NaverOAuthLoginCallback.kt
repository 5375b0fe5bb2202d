package com.pelrerio.platform.impl

import android.util.Log
import com.navercorp.nid.oauth.NidOAuthLogin
import com.navercorp.nid.oauth.OAuthLoginCallback
import org.json.JSONObject

class NaverOAuthLoginCallback : OAuthLoginCallback {
    override fun onSuccess() {
        Log.i("TEST", "네이버 로그인 성공")

        // 사용자 정보 요청
        val nidOAuthLogin = NidOAuthLogin()
        nidOAuthLogin.callProfileApi(NaverProfileLoginCallback())
    }

    override fun onFailure(httpStatus: Int, message: String) {
        Log.e("TEST", "네이버 로그인 실패: $message")

        val resultJson = JSONObject()
        resultJson.put("result", -1)
        resultJson.put("type", "naver")
        resultJson.put("id", "")
        resultJson.put("email", "")

        WebAppCommandsManager.naverSignInCallback?.invoke(resultJson)
    }

    override fun onError(errorCode: Int, message: String) {
        Log.e("TEST", "네이버 로그인 에러: $message")

        val resultJson = JSONObject()
        resultJson.put("result", -1)
        resultJson.put("type", "naver")
        resultJson.put("id", "")
        resultJson.put("email", "")

        WebAppCommandsManager.naverSignInCallback?.invoke(resultJson)
    }
}
