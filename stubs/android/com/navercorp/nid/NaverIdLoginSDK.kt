// Stand-in for the Naver login SDK (not served by any registry here). It signs nobody in by
// itself: authenticate opens the Naver login page and waits for the user's answer, which arrives
// through answerLogin (the profile that signed in, or null when the user cancelled).
package com.navercorp.nid

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.navercorp.nid.oauth.OAuthLoginCallback
import com.navercorp.nid.profile.data.NidProfile

object NaverIdLoginSDK {
    private var pending: OAuthLoginCallback? = null
    internal var signedIn: NidProfile? = null
        private set

    /**
     * Needs no initialize() call first, unlike the real SDK.
     */
    fun authenticate(context: Context, callback: OAuthLoginCallback) {
        pending = callback
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://nid.naver.com/oauth2.0/authorize")))
    }

    /** The user's answer on the Naver page: the profile that signed in, or null for cancel. */
    fun answerLogin(profile: NidProfile?) {
        val callback = pending ?: return
        pending = null
        signedIn = profile
        if (profile == null) callback.onFailure(0, "user_cancel") else callback.onSuccess()
    }

    fun logout() {
        signedIn = null
    }
}
