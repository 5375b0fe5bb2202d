// Stand-in for the Naver login SDK (not served by any registry here): the profile call answers
// with the profile of the account that signed in.
package com.navercorp.nid.oauth

import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.profile.NidProfileCallback
import com.navercorp.nid.profile.data.NidProfileResponse

class NidOAuthLogin {
    /**
     * Answers from memory; the real call requests Naver's API.
     */
    fun callProfileApi(callback: NidProfileCallback<NidProfileResponse>) {
        val profile = NaverIdLoginSDK.signedIn
        if (profile == null) callback.onFailure(401, "not logged in") else callback.onSuccess(NidProfileResponse(profile))
    }
}
