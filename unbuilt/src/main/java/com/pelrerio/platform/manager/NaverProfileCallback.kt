/*
 * Turns the outcome of the profile request into the sign-in object passed to
 * WebAppCommandsManager.naverSignInCallback. A present profile gives result 0 with its id and
 * email. A missing profile, a failure or an error gives result -1 with empty id and email. Every
 * object carries type "naver" and the same four keys, so the receiver can read them the same way
 * on every path.
 */
package com.pelrerio.platform.manager

import android.util.Log
import com.navercorp.nid.profile.NidProfileCallback
import com.navercorp.nid.profile.data.NidProfileResponse
import org.json.JSONObject

class NaverProfileCallback: NidProfileCallback<NidProfileResponse> {
    override fun onSuccess(result: NidProfileResponse) {
        // result is declared non-null, so the safe call only guards against a null arriving from
        // Java code; the profile itself can be null and is checked below.
        val profile = result?.profile
        if(profile != null) {
            Log.i("TEST", "네이버 사용자 정보 요청 성공\n회원번호: ${profile.id}\n이메일: ${profile.email}\n이름: ${profile.name}")

            val obj = JSONObject().apply {
                put("result", 0)
                put("type", "naver")
                // Empty strings keep the keys present, because put with null would remove them;
                // e.g. a profile with no email sends email "".
                put("id", profile.id ?: "")
                put("email", profile.email ?: "")
            }
            WebAppCommandsManager.naverSignInCallback?.invoke(obj)
        } else {
            val obj = JSONObject().apply {
                put("result", -1)
                put("type", "naver")
                put("id", "")
                put("email", "")
            }
            WebAppCommandsManager.naverSignInCallback?.invoke(obj)
        }
    }

    override fun onFailure(httpStatus: Int, message: String) {
        Log.e("TEST", "네이버 사용자 정보 요청 실패: $message")
        val obj = JSONObject().apply {
            put("result", -1)
            put("type", "naver")
            put("id", "")
            put("email", "")
        }
        WebAppCommandsManager.naverSignInCallback?.invoke(obj)
    }

    override fun onError(errorCode: Int, message: String) {
        Log.e("TEST", "네이버 사용자 정보 요청 에러: $message")
        val obj = JSONObject().apply {
            put("result", -1)
            put("type", "naver")
            put("id", "")
            put("email", "")
        }
        WebAppCommandsManager.naverSignInCallback?.invoke(obj)
    }

}
