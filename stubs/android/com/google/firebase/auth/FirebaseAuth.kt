// Stand-in for Firebase Auth (firebase-auth is not served here), for sign-in with a provider such
// as Apple. It signs nobody in by itself: the sign-in opens the provider's page and waits for the
// user's answer, which arrives through answerSignIn (the user, or an error such as a cancel).
package com.google.firebase.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FirebaseUser(val uid: String, val email: String?, val displayName: String?)

class AuthResult(val user: FirebaseUser?)

class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

class OAuthProvider private constructor(val providerId: String, val scopes: List<String>) {
    class Builder internal constructor(private val providerId: String) {
        private var scopes: List<String> = emptyList()
        fun setScopes(scopes: List<String>): Builder = apply { this.scopes = scopes }
        fun build(): OAuthProvider = OAuthProvider(providerId, scopes)
    }

    companion object {
        fun newBuilder(providerId: String): Builder = Builder(providerId)
    }
}

class FirebaseAuth private constructor() {
    private var pending: TaskCompletionSource<AuthResult>? = null
    var currentUser: FirebaseUser? = null
        private set

    fun startActivityForSignInWithProvider(activity: Activity, provider: OAuthProvider): Task<AuthResult> {
        val source = TaskCompletionSource<AuthResult>()
        pending = source
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://${provider.providerId}/auth/authorize")))
        return source.task
    }

    /** The user's answer on the provider's page: the user who signed in, or the error. */
    fun answerSignIn(user: FirebaseUser?, error: FirebaseAuthException? = null) {
        val source = pending ?: return
        pending = null
        currentUser = user
        if (user != null) source.setResult(AuthResult(user))
        else source.setException(error ?: FirebaseAuthException("ERROR_USER_CANCELLED", "cancelled"))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()
        /**
         * Always returns the one instance in this stub; the real getInstance throws when the
         * default FirebaseApp is not initialized.
         */
        fun getInstance(): FirebaseAuth = instance
    }
}
