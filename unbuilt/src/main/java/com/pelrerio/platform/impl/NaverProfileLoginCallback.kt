package com.pelrerio.platform.impl

import android.util.Log
import com.navercorp.nid.profile.NidProfileCallback
import com.navercorp.nid.profile.data.NidProfileResponse
import org.json.JSONObject

class NaverProfileLoginCallback : NidProfileCallback<NidProfileResponse> {
    override fun onSuccess(result: NidProfileResponse) {
        result.profile?.let { profile ->
            Log.i(
                "TEST",
                "네이버 사용자 정보 요청 성공\n회원번호: ${profile.id}\n이메일: ${profile.email}\n이름: ${profile.name}"
            )

            // 콜백으로 성공 결과 전달
            val resultJson = JSONObject()
            resultJson.put("result", 0)
            resultJson.put("type", "naver")
            resultJson.put("id", profile.id ?: "")
            resultJson.put("email", profile.email ?: "")

            WebAppCommandsManager.naverSignInCallback?.invoke(resultJson)
        } ?: run {
            // 프로필 정보가 없는 경우
            val resultJson = JSONObject()
            resultJson.put("result", -1)
            resultJson.put("type", "naver")
            resultJson.put("id", "")
            resultJson.put("email", "")

            WebAppCommandsManager.naverSignInCallback?.invoke(resultJson)
        }
    }

    override fun onFailure(httpStatus: Int, message: String) {
        Log.e("TEST", "네이버 사용자 정보 요청 실패: $message")

        val resultJson = JSONObject()
        resultJson.put("result", -1)
        resultJson.put("type", "naver")
        resultJson.put("id", "")
        resultJson.put("email", "")

        WebAppCommandsManager.naverSignInCallback?.invoke(resultJson)
    }

    override fun onError(errorCode: Int, message: String) {
        Log.e("TEST", "네이버 사용자 정보 요청 에러: $message")

        val resultJson = JSONObject()
        resultJson.put("result", -1)
        resultJson.put("type", "naver")
        resultJson.put("id", "")
        resultJson.put("email", "")

        WebAppCommandsManager.naverSignInCallback?.invoke(resultJson)
    }
}
