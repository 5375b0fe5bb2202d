/*
 * Bridges Kakao, Naver, Google and Apple (through Firebase) logins to a page in a WebView.
 * registerHandlers binds each login name to a handler that receives the page's callback function
 * name. The handler then clears the earlier session for that provider, stores a Kotlin callback
 * for that provider and starts the SDK flow. SDK listeners build an intermediate JSON and pass it
 * to the stored callback, which trims it down to result, type, id and email and posts an
 * evaluateJavascript call that hands the page a quoted JSON string. Google differs: its intent is
 * started through the launcher given to setGoogleSignInLauncher, and the activity result must be
 * passed back into handleGoogleSignInResult. The callbacks, client and launcher are shared
 * singleton state, so every handler call replaces the previous callback for that provider.
 */
package com.pelrerio.platform.web.interface_

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.webkit.WebView

import androidx.activity.result.ActivityResultLauncher

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.OAuthProvider
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.user.UserApiClient
import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.oauth.NidOAuthLogin
import com.navercorp.nid.oauth.OAuthLoginCallback
import com.navercorp.nid.profile.NidProfileCallback
import com.navercorp.nid.profile.data.NidProfileResponse
import com.pelrerio.platform.web.WebAppInterfaceManager

import io.sentry.android.core.SentryLogcatAdapter

import org.json.JSONObject

import timber.log.Timber

/**
 * Process-wide singleton, so the fields below are shared by every WebView passed to
 * registerHandlers.
 */
object AuthCommands {
    
    /**
     * The page calls handlers by these exact strings, because registerHandlers registers each one
     * under its constant; renaming a value changes the name the page must use.
     */
    const val LOGIN_GOOGLE = "loginGoogle"
    const val LOGIN_NAVER = "loginNaver"
    const val LOGIN_KAKAO = "loginKakao"
    const val LOGIN_APPLE = "loginApple"
    
    /**
     * Read when AuthCommands is first touched, so the default Firebase app must already exist at
     * that point or initializing this object fails.
     */
    private val firebaseAuth = FirebaseAuth.getInstance()
    
    /**
     * Each one is assigned by its handler just before the SDK flow starts and invoked from SDK
     * listeners. Only googleSignInCallback is cleared after use; the other three stay set until
     * the next request for that provider overwrites them, and the newest page callback receives
     * any late result.
     */
    private var googleSignInCallback: ((JSONObject) -> Unit)? = null
    private var naverSignInCallback: ((JSONObject) -> Unit)? = null
    private var kakaoSignInCallback: ((JSONObject) -> Unit)? = null
    private var appleSignInCallback: ((JSONObject) -> Unit)? = null
    /**
     * Must be set before loginGoogle runs; while it is null, the sign-in intent is never launched
     * and the page gets no reply.
     */
    private var googleSignInLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Rebuilt on every loginGoogle call with email and ID-token options; the launcher starts this
     * client's signInIntent.
     */
    private var googleSignInClient: GoogleSignInClient? = null
    
    
    /**
     * The launcher's activity-result callback must pass the returned Intent to
     * handleGoogleSignInResult, or the page never hears back; calling this again replaces the
     * earlier launcher.
     */
    fun setGoogleSignInLauncher(launcher: ActivityResultLauncher<Intent>) {
        googleSignInLauncher = launcher
    }
    
    /**
     * Converts the Google sign-in activity's result Intent into {result, data} or {result,
     * message, ...} and hands it to googleSignInCallback. The finally block clears that callback,
     * so each request gets at most one reply and a result that arrives with no pending request is
     * dropped.
     */
    fun handleGoogleSignInResult(data: Intent?) {
        try {
            // getResult with the ApiException class rethrows the failed task's ApiException, so a
            // cancelled or failed sign-in lands in the first catch instead of returning an
            // account.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            val account = task.getResult(ApiException::class.java)
            
            Log.v("TEST", "Google Sign-In successful: ${account.email}")
            Timber.tag("[WebBridge]").d("Google Sign-In successful: ${account.email}")
            
            // Null account fields become empty strings so every key is present. Of these keys,
            // only id and email reach the page, because the loginGoogle callback copies just those
            // two out of data; idToken is not forwarded.
            val userData = JSONObject().apply {
                put("id", account.id ?: "")
                put("email", account.email ?: "")
                put("displayName", account.displayName ?: "")
                put("givenName", account.givenName ?: "")
                put("familyName", account.familyName ?: "")
                put("photoUrl", account.photoUrl?.toString() ?: "")
                put("idToken", account.idToken ?: "")
            }
            
            val resultData = JSONObject().apply {
                put("result", 0)  // 0: SUCCESS
                put("data", userData)
            }
            
            googleSignInCallback?.invoke(resultData)
            
        } catch (e: ApiException) {
            Log.e("TEST", "Google Sign-In failed: ${e.statusCode}")
            Timber.tag("[WebBridge]").d("Google Sign-In failed: ${e.statusCode} - ${e.message}")
            
            // Keeps the numeric statusCode and its constant name in message. The loginGoogle
            // callback reads only result from this object, so the page sees result -1 with empty
            // id and email.
            val errorData = JSONObject().apply {
                put("result", -1)  // -1: FAILED
                put("message", "Google Sign-In failed: ${GoogleSignInStatusCodes.getStatusCodeString(e.statusCode)}")
                put("statusCode", e.statusCode)
                put("error", e.message ?: "Unknown error")
            }
            
            googleSignInCallback?.invoke(errorData)
        } catch (e: Exception) {
            Log.e("TEST", "Unexpected error in Google Sign-In: ${e.message}")
            Timber.tag("[WebBridge]").d("Unexpected error in Google Sign-In: ${e.message}")
            
            val errorData = JSONObject().apply {
                put("result", -1)  // -1: FAILED
                put("message", "Unexpected error: ${e.message}")
                put("error", e.message ?: "Unknown error")
            }
            
            googleSignInCallback?.invoke(errorData)
        } finally {
            googleSignInCallback = null
        }
    }
    
    /**
     * Supplies the server client ID passed to requestIdToken in loginGoogle; the idToken placed in
     * userData is issued for this ID.
     */
    fun getWebClientId(): String {
        return "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
    }
    
    /**
     * 네이버 앱 설치 여부 확인
     */
    private fun isNaverAppInstalled(context: Context): Boolean {
        // Returns true as soon as either listed package is found. A NameNotFoundException makes
        // only that one candidate false, while any other exception makes the whole check false.
        return try {
            val pm = context.packageManager
            val candidates = listOf("com.nhn.android.search", "com.naver.vapp")
            candidates.any { pkg ->
                try {
                    pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES)
                    true
                } catch (_: PackageManager.NameNotFoundException) { false }
            }
        } catch (e: Exception) {
            Timber.tag("[WebBridge]").d("Error checking Naver app installation: ${e.message}")
            false
        }
    }
    
    
    /**
     * 모든 Auth 핸들러 등록
     */
    fun registerHandlers(webView: WebView) {
        // loginKakao 핸들러
        WebAppInterfaceManager.registerHandler(webView, LOGIN_KAKAO) { _, callbackFunction ->
            Timber.tag("[WebBridge]").d("Web 요청 : $LOGIN_KAKAO called")

            // Starting the SDK flows needs an Activity. If the WebView's context is not an
            // Activity, the else branch sends an immediate failure reply.
            val activity = webView.context as? Activity
            if (activity != null) {
                try {
                    try {
                        // Logout runs asynchronously and its outcome is only logged; the login
                        // below starts without waiting for it.
                        UserApiClient.instance.logout { error ->
                            if (error != null) {
                                Timber.tag("[WebBridge]").d("Kakao logout error: ${error.message}")
                            } else {
                                Timber.tag("[WebBridge]").d("Previous Kakao login session cleared")
                            }
                        }
                    } catch (e: Exception) {
                        Timber.tag("[WebBridge]").d("Error clearing previous Kakao session: ${e.message}")
                    }

                    // Picks between login through the KakaoTalk app and account login in a browser
                    // further down.
                    val isAppAvailable = UserApiClient.instance.isKakaoTalkLoginAvailable(activity)
                    Timber.tag("[WebBridge]").d("KakaoTalk app installed: $isAppAvailable")

                    kakaoSignInCallback = { result ->
                        val jsonResult = JSONObject().apply {
                            put("result", result.optInt("resultCode", -1))
                            put("type", "kakao")
                            put("id", result.optString("id", ""))
                            put("email", result.optString("email", ""))
                        }
                        
                        val resultCode = result.optInt("resultCode", -1)
                        if (resultCode == 0) {
                            Log.v("TEST", "Kakao Sign-In SUCCESS: $result")
                            Timber.tag("[WebBridge]").d("Kakao Sign-In SUCCESS: User=${result.optString("email", "unknown")}")
                        } else {
                            Log.e("TEST", "Kakao Sign-In FAILED: $result")
                            Timber.tag("[WebBridge]").d("Kakao Sign-In FAILED: ${result.optString("message", "Unknown error")}")
                        }

                        val resultJson = JSONObject.quote(jsonResult.toString())
                        webView.post {
                            // JSONObject.quote turns the JSON text into a JavaScript string
                            // literal, so the page function receives a string it must parse rather
                            // than an object. post runs the call on the WebView's UI thread, where
                            // WebView methods belong.
                            webView.evaluateJavascript("$callbackFunction($resultJson)", null)
                        }
                    }

                    // Kakao SDK 로그인 결과 처리 함수
                    val handleKakaoCallback: (OAuthToken?, Throwable?) -> Unit = { token, error ->
                        if (error != null) {
                            // This lambda serves the KakaoTalk success path and both account-login
                            // calls. An error replies with failure right away, while a token
                            // triggers a me() profile request whose outcome becomes the reply. If
                            // both token and error are null, no reply is sent.
                            Log.e("TEST", "카카오계정으로 로그인 실패", error)
                            val errorResult = JSONObject().apply {
                                put("resultCode", -1)
                                put("message", "카카오 로그인 실패: ${error.message}")
                                put("id", "")
                                put("email", "")
                            }
                            kakaoSignInCallback?.invoke(errorResult)
                        } else if (token != null) {
                            Log.i("TEST", "카카오계정으로 로그인 성공")

                            // 사용자 정보 요청
                            UserApiClient.instance.me { user, error ->
                                if (error != null) {
                                    // A profile fetch that fails after a valid token is still
                                    // reported to the page as a login failure.
                                    Log.e("TEST", "사용자 정보 요청 실패", error)
                                    val errorResult = JSONObject().apply {
                                        put("resultCode", -1)
                                        put("message", "사용자 정보 요청 실패: ${error.message}")
                                        put("id", "")
                                        put("email", "")
                                    }
                                    kakaoSignInCallback?.invoke(errorResult)
                                } else if (user != null) {
                                    Log.i("TEST", "사용자 정보 요청 성공" +
                                            "\n회원번호: ${user.id}" +
                                            "\n이메일: ${user.kakaoAccount?.email}")
                                    // The numeric user id is converted to text. A missing
                                    // kakaoAccount or email gives an empty email, while resultCode
                                    // stays 0.
                                    val successResult = JSONObject().apply {
                                        put("resultCode", 0)
                                        put("message", "카카오 로그인 성공")
                                        put("id", user.id?.toString() ?: "")
                                        put("email", user.kakaoAccount?.email ?: "")
                                    }
                                    kakaoSignInCallback?.invoke(successResult)
                                }
                            }
                        }
                    }

                    // The app path falls back to account login on any error except user
                    // cancellation, which is reported as a failure with no fallback.
                    if (isAppAvailable) {
                        Timber.tag("[WebBridge]").d("Starting Kakao login via KakaoTalk app")
                        UserApiClient.instance.loginWithKakaoTalk(activity) { token, error ->
                            if (error != null) {
                                Log.e("TEST", "카카오톡으로 로그인 실패", error)
                                if (error is ClientError && error.reason == ClientErrorCause.Cancelled) {
                                    val errorResult = JSONObject().apply {
                                        put("resultCode", -1)
                                        put("message", "사용자가 로그인을 취소했습니다")
                                        put("id", "")
                                        put("email", "")
                                    }
                                    kakaoSignInCallback?.invoke(errorResult)
                                    // Returns only from the SDK lambda, ending this callback
                                    // before the fallback call below it.
                                    return@loginWithKakaoTalk
                                }
                                Timber.tag("[WebBridge]").d("KakaoTalk login failed, fallback to KakaoAccount login")
                                // The fallback reuses handleKakaoCallback, so its result goes
                                // through the same me() step and stored callback.
                                UserApiClient.instance.loginWithKakaoAccount(activity, callback = handleKakaoCallback)
                            } else if (token != null) {
                                Log.i("TEST", "카카오톡으로 로그인 성공")
                                // 동일한 콜백 처리 로직 사용
                                handleKakaoCallback(token, null)
                            }
                        }
                    } else {
                        Timber.tag("[WebBridge]").d("Starting Kakao login via web browser")
                        UserApiClient.instance.loginWithKakaoAccount(activity, callback = handleKakaoCallback)
                    }
                } catch (e: Exception) {
                    // Catches synchronous throws during setup. This reply goes straight to the
                    // page without kakaoSignInCallback, so it carries resultCode instead of result
                    // and has no type or message.
                    Timber.tag("[WebBridge]").d("Error starting Kakao Sign-In: ${e.message}")
                    val errorResult = JSONObject().apply {
                        put("resultCode", -1)
                        put("id", "")
                        put("email", "")
                    }
                    val jsonResult = JSONObject.quote(errorResult.toString())
                    webView.post {
                        webView.evaluateJavascript("$callbackFunction($jsonResult)", null)
                    }
                }
            } else {
                // This non-Activity reply also uses resultCode and has no type, so the page
                // receives the string {"resultCode":-1,"id":"","email":""}.
                val errorResult = JSONObject().apply {
                    put("resultCode", -1)
                    put("id", "")
                    put("email", "")
                }
                val jsonResult = JSONObject.quote(errorResult.toString())
                webView.post {
                    webView.evaluateJavascript("$callbackFunction($jsonResult)", null)
                }
            }
            // The handler itself returns null; results reach the page later, only through
            // callbackFunction.
            null
        }

        // loginNaver 핸들러
        WebAppInterfaceManager.registerHandler(webView, LOGIN_NAVER) { _, callbackFunction ->
            Timber.tag("[WebBridge]").d("Web 요청 : $LOGIN_NAVER called")
            
            val activity = webView.context as? Activity
            if (activity != null) {
                try {
                    // 네이버 로그인 콜백 설정
                    naverSignInCallback = { result ->
                        val jsonResult = JSONObject().apply {
                            // Naver's intermediate results already use the key result, unlike
                            // Kakao and Apple, which use resultCode. None of them carries a
                            // message, so the failure log always shows Unknown error.
                            put("result", result.optInt("result", -1))
                            put("type", "naver")
                            put("id", result.optString("id", ""))
                            put("email", result.optString("email", ""))
                        }
                        
                        val resultCode = result.optInt("result", -1)
                        if (resultCode == 0) {
                            Log.v("TEST", "Naver Sign-In SUCCESS: $result")
                            Timber.tag("[WebBridge]").d("Naver Sign-In SUCCESS: User=${result.optString("email", "unknown")}")
                        } else {
                            Log.e("TEST", "Naver Sign-In FAILED: $result")
                            Timber.tag("[WebBridge]").d("Naver Sign-In FAILED: ${result.optString("message", "Unknown error")}")
                        }
                        
                        val resultJson = JSONObject.quote(jsonResult.toString())
                        webView.post {
                            webView.evaluateJavascript("$callbackFunction($resultJson)", null)
                        }
                    }
                    
                    // 네이버 로그인 초기화 (이전 세션 강제 클리어)
                    try {
                        // Runs after the callback is stored and before authenticate. An exception
                        // here is only logged and does not stop the login.
                        NaverIdLoginSDK.logout()
                        Timber.tag("[WebBridge]").d("Previous Naver login session completely cleared")
                    } catch (e: Exception) {
                        Timber.tag("[WebBridge]").d("Error clearing previous session: ${e.message}")
                    }
                    
                    // 네이버 앱 설치 여부 확인
                    val isAppAvailable = isNaverAppInstalled(activity)
                    Timber.tag("[WebBridge]").d("Naver app installed: $isAppAvailable")

                    // 네이버 로그인 결과 콜백
                    val oAuthLoginCallback = object : OAuthLoginCallback {
                        // Successful authentication is not reported on its own; the reply waits
                        // for the profile API, which supplies id and email.
                        override fun onSuccess() {
                            // 네이버 로그인 인증이 성공한 경우
                            Log.i("TEST", "네이버 로그인 성공")
                            
                            // 사용자 정보 가져오기
                            NidOAuthLogin().callProfileApi(object : NidProfileCallback<NidProfileResponse> {
                                override fun onSuccess(response: NidProfileResponse) {
                                    val profile = response.profile
                                    // A response without a profile is reported as failure even
                                    // though authentication succeeded.
                                    if (profile != null) {
                                        Log.i("TEST", "네이버 사용자 정보 요청 성공" +
                                                "\n회원번호: ${profile.id}" +
                                                "\n이메일: ${profile.email}" +
                                                "\n이름: ${profile.name}")
                                        
                                        val successResult = JSONObject().apply {
                                            put("result", 0)
                                            put("type", "naver")
                                            // id and email fall back to empty strings when the
                                            // profile leaves them out, while result stays 0.
                                            put("id", profile.id ?: "")
                                            put("email", profile.email ?: "")
                                        }
                                        
                                        naverSignInCallback?.invoke(successResult)
                                    } else {
                                        val errorResult = JSONObject().apply {
                                            put("result", -1)
                                            put("type", "naver")
                                            put("id", "")
                                            put("email", "")
                                        }
                                        naverSignInCallback?.invoke(errorResult)
                                    }
                                }
                                
                                // Profile failures and errors send the same failure shape.
                                // httpStatus, errorCode and message are logged or dropped, never
                                // forwarded.
                                override fun onFailure(httpStatus: Int, message: String) {
                                    Log.e("TEST", "네이버 사용자 정보 요청 실패: $message")
                                    
                                    val errorResult = JSONObject().apply {
                                        put("result", -1)
                                        put("type", "naver")
                                        put("id", "")
                                        put("email", "")
                                    }
                                    
                                    naverSignInCallback?.invoke(errorResult)
                                }
                                
                                override fun onError(errorCode: Int, message: String) {
                                    Log.e("TEST", "네이버 사용자 정보 요청 에러: $message")
                                    
                                    val errorResult = JSONObject().apply {
                                        put("result", -1)
                                        put("type", "naver")
                                        put("id", "")
                                        put("email", "")
                                    }
                                    
                                    naverSignInCallback?.invoke(errorResult)
                                }
                            })
                        }

                        // Authentication failure and error give the same reply as a profile
                        // failure, so the page cannot tell which step failed.
                        override fun onFailure(httpStatus: Int, message: String) {
                            // 네이버 로그인 인증이 실패한 경우
                            Log.e("TEST", "네이버 로그인 실패: $message")
                            
                            val errorResult = JSONObject().apply {
                                put("result", -1)
                                put("type", "naver")
                                put("id", "")
                                put("email", "")
                            }
                            
                            naverSignInCallback?.invoke(errorResult)
                        }

                        override fun onError(errorCode: Int, message: String) {
                            // 네이버 로그인 인증을 수행하는 중 에러가 발생한 경우
                            Log.e("TEST", "네이버 로그인 에러: $message")
                            
                            val errorResult = JSONObject().apply {
                                put("result", -1)
                                put("type", "naver")
                                put("id", "")
                                put("email", "")
                            }
                            
                            naverSignInCallback?.invoke(errorResult)
                        }
                    }
                    
                    // 네이버 앱 또는 웹브라우저로 로그인 시도
                    if (isAppAvailable) {
                        // The install check only changes which log line is written; both branches
                        // make the same authenticate call.
                        Timber.tag("[WebBridge]").d("Starting Naver login via Naver app")
                        NaverIdLoginSDK.authenticate(activity, oAuthLoginCallback)
                    } else {
                        Timber.tag("[WebBridge]").d("Starting Naver login via web browser")
                        NaverIdLoginSDK.authenticate(activity, oAuthLoginCallback)
                    }
                    
                } catch (e: Exception) {
                    // Setup failure here keeps the result key and type naver, matching the stored
                    // callback's output, but skips that callback.
                    Timber.tag("[WebBridge]").d("Error starting Naver Sign-In: ${e.message}")
                    val errorResult = JSONObject().apply {
                        put("result", -1)
                        put("type", "naver")
                        put("id", "")
                        put("email", "")
                    }
                    val jsonResult = JSONObject.quote(errorResult.toString())
                    webView.post {
                        webView.evaluateJavascript("$callbackFunction($jsonResult)", null)
                    }
                }
            } else {
                // Unlike the try-path replies above, this non-Activity reply uses resultCode and
                // has no type.
                val errorResult = JSONObject().apply {
                    put("resultCode", -1)
                    put("id", "")
                    put("email", "")
                }
                val jsonResult = JSONObject.quote(errorResult.toString())
                webView.post {
                    webView.evaluateJavascript("$callbackFunction($jsonResult)", null)
                }
            }
            null
        }
        
        // loginGoogle 핸들러
        WebAppInterfaceManager.registerHandler(webView, LOGIN_GOOGLE) { _, callbackFunction ->
            Log.v("TEST", "loginGoogle called")

            Timber.tag("[WebBridge]").d("loginGoogle called")
            
            val activity = webView.context as? Activity
            if (activity != null) {
                try {
                    // 기존 세션 클리어
                    val previousClient = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN)
                    // signOut returns a task that is not awaited; the new client is built and
                    // launched whatever its outcome.
                    previousClient.signOut()
                    
                    // requestIdToken makes the returned account carry an ID token for
                    // getWebClientId(). requestEmail fills account.email, which the reply uses.
                    val gso = GoogleSignInOptions.Builder()
                        .requestEmail()
                        .requestIdToken(getWebClientId())
                        .build()
                    
                    googleSignInClient = GoogleSignIn.getClient(activity, gso)
                    
                    googleSignInCallback = { result ->
                        val jsonResult = JSONObject().apply {
                            put("result", result.optInt("result", -1))
                            put("type", "google")
                            
                            if (result.optInt("result", -1) == 0) {
                                // 성공 시 사용자 정보 추출
                                val dataObj = result.optJSONObject("data")
                                put("id", dataObj?.optString("id", ""))
                                put("email", dataObj?.optString("email", ""))
                            } else {
                                // 실패 시 빈 문자열
                                put("id", "")
                                put("email", "")
                            }
                        }
                        
                        val resultJson = JSONObject.quote(jsonResult.toString())
                        webView.post {
                            webView.evaluateJavascript("$callbackFunction($resultJson)", null)
                        }
                    }
                    
                    // Launches only when both the client and the launcher exist. Otherwise nothing
                    // starts, googleSignInCallback stays set and the page gets no reply.
                    googleSignInClient?.signInIntent?.let { signInIntent ->
                        googleSignInLauncher?.launch(signInIntent)
                    }
                    
                } catch (e: Exception) {
                    Timber.tag("[WebBridge]").d("Error starting Google Sign-In: ${e.message}")
                    val errorResult = JSONObject().apply {
                        put("result", -1)
                        put("type", "google")
                        put("id", "")
                        put("email", "")
                    }
                    val jsonResult = JSONObject.quote(errorResult.toString())
                    webView.post {
                        webView.evaluateJavascript("$callbackFunction($jsonResult)", null)
                    }
                }
            } else {
                // Same shape as the try-path failure, with result -1 and type google.
                val errorResult = JSONObject().apply {
                    put("result", -1)
                    put("type", "google")
                    put("id", "")
                    put("email", "")
                }
                val jsonResult = JSONObject.quote(errorResult.toString())
                webView.post {
                    webView.evaluateJavascript("$callbackFunction($jsonResult)", null)
                }
            }
            null
        }
        
        // loginApple 핸들러
        WebAppInterfaceManager.registerHandler(webView, LOGIN_APPLE) { _, callbackFunction ->
            Timber.tag("[WebBridge]").d("Web 요청 : $LOGIN_APPLE called")
            
            val activity = webView.context as? Activity
            if (activity != null) {
                try {
                    // Firebase 로그아웃 (이전 세션 강제 클리어)
                    try {
                        // signOut returns nothing and clears the shared firebaseAuth user before
                        // the new flow starts.
                        firebaseAuth.signOut()
                        Timber.tag("[WebBridge]").d("Previous Firebase login session cleared")
                    } catch (e: Exception) {
                        Timber.tag("[WebBridge]").d("Error clearing previous Firebase session: ${e.message}")
                    }
                    
                    // Firebase를 통한 Apple 로그인
                    Timber.tag("[WebBridge]").d("Starting Apple login via Firebase")
                    
                    // Reads resultCode, as the Kakao callback does. message, including the mapped
                    // cancellation texts, and name are only logged, so the page sees just result,
                    // type apple, id and email.
                    appleSignInCallback = { result ->
                        val jsonResult = JSONObject().apply {
                            put("result", result.optInt("resultCode", -1))
                            put("type", "apple")
                            put("id", result.optString("id", ""))
                            put("email", result.optString("email", ""))
                        }
                        
                        val resultCode = result.optInt("resultCode", -1)
                        if (resultCode == 0) {
                            Log.v("TEST", "Apple Sign-In SUCCESS: $result")
                            Timber.tag("[WebBridge]").d("Apple Sign-In SUCCESS: User=${result.optString("email", "unknown")}")
                        } else {
                            Log.e("TEST", "Apple Sign-In FAILED: $result")
                            Timber.tag("[WebBridge]").d("Apple Sign-In FAILED: ${result.optString("message", "Unknown error")}")
                        }
                        
                        val resultJson = JSONObject.quote(jsonResult.toString())
                        webView.post {
                            webView.evaluateJavascript("$callbackFunction($resultJson)", null)
                        }
                    }
                    
                    // apple.com is the Firebase provider ID for Apple; the scopes ask Apple for
                    // email and name.
                    val provider = OAuthProvider.newBuilder("apple.com")
                    provider.setScopes(arrayListOf("email", "name"))
                    
                    // Starts the provider's sign-in from activity and returns a Task. After this
                    // point, only the two listeners below call appleSignInCallback.
                    val pending = firebaseAuth.startActivityForSignInWithProvider(activity, provider.build())
                    
                    pending.addOnSuccessListener { authResult ->
                        Log.i("TEST", "Firebase Apple 로그인 성공")
                        
                        val user = authResult.user
                        // A success that comes back without a user is still reported as failure.
                        if (user != null) {
                            Log.i("TEST", "Apple 사용자 정보: \n" +
                                    "UID: ${user.uid}\n" +
                                    "이메일: ${user.email}\n" +
                                    "이름: ${user.displayName}")
                            
                            val successResult = JSONObject().apply {
                                put("resultCode", 0)
                                put("message", "애플 로그인 성공")
                                // id carries the Firebase UID of the signed-in user.
                                put("id", user.uid)
                                put("email", user.email ?: "")
                                put("name", user.displayName ?: "")
                            }
                            
                            appleSignInCallback?.invoke(successResult)
                        } else {
                            val errorResult = JSONObject().apply {
                                put("resultCode", -1)
                                put("message", "사용자 정보를 가져올 수 없습니다")
                                put("id", "")
                                put("email", "")
                            }
                            
                            appleSignInCallback?.invoke(errorResult)
                        }
                    }.addOnFailureListener { exception ->
                        Log.e("TEST", "Firebase Apple 로그인 실패", exception)
                        
                        // Maps three FirebaseAuthException codes to fixed texts; any other code or
                        // exception type uses the exception message. appleSignInCallback only logs
                        // this text.
                        val errorMessage = when (exception) {
                            is FirebaseAuthException -> {
                                when (exception.errorCode) {
                                    "ERROR_USER_CANCELLED" -> "사용자가 로그인을 취소했습니다"
                                    "ERROR_WEB_CONTEXT_CANCELLED" -> "로그인 과정이 취소되었습니다"
                                    "ERROR_NETWORK_REQUEST_FAILED" -> "네트워크 연결을 확인해주세요"
                                    else -> "애플 로그인 실패: ${exception.message}"
                                }
                            }
                            else -> "애플 로그인 실패: ${exception.message}"
                        }
                        
                        val errorResult = JSONObject().apply {
                            put("resultCode", -1)
                            put("message", errorMessage)
                            put("id", "")
                            put("email", "")
                        }
                        
                        appleSignInCallback?.invoke(errorResult)
                    }
                    
                } catch (e: Exception) {
                    // Unlike the other providers' setup failures, this one includes a message key;
                    // it bypasses appleSignInCallback, so it keeps resultCode and has no type.
                    Timber.tag("[WebBridge]").d("Error starting Apple Sign-In: ${e.message}")
                    val errorResult = JSONObject().apply {
                        put("resultCode", -1)
                        put("message", "애플 로그인 시작 실패: ${e.message}")
                        put("id", "")
                        put("email", "")
                    }
                    val jsonResult = JSONObject.quote(errorResult.toString())
                    webView.post {
                        webView.evaluateJavascript("$callbackFunction($jsonResult)", null)
                    }
                }
            } else {
                // Same non-Activity failure string as the Kakao handler, using resultCode and no
                // type.
                val errorResult = JSONObject().apply {
                    put("resultCode", -1)
                    put("id", "")
                    put("email", "")
                }
                val jsonResult = JSONObject.quote(errorResult.toString())
                webView.post {
                    webView.evaluateJavascript("$callbackFunction($jsonResult)", null)
                }
            }
            null
        }
    }
}
