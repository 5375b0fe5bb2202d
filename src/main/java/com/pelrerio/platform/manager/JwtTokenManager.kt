/*
 * Keeps the access and refresh tokens in memory and mirrors them into preferences through
 * PreferenceUtils. init loads them at startup and remembers the application context, and
 * saveTokens stores a new pair after login. reissueAccessToken refreshes the access token one
 * caller at a time under a mutex. A 403 during reissue leads to handleForceLogout, which wipes
 * tokens and member state, then asks native screens to finish and the web view to navigate to
 * index. Both reissue without a context and forced logout depend on init having set appContext.
 */
package com.pelrerio.platform.manager

import android.content.Context
import com.pelrerio.platform.PelreRioApp
import com.pelrerio.platform.repository.LoginRepository
import com.pelrerio.platform.utils.PreferenceUtils
import com.pelrerio.platform.utils.SentryUtils
import io.sentry.SentryLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.HttpException
import timber.log.Timber

/**
 * JWT 토큰 관리를 전담하는 매니저 클래스
 * 토큰 갱신, 로그아웃, 중복 로그인 처리 등을 담당합니다.
 */
object JwtTokenManager {

    // ========== 상수 정의 ==========
    private const val KEY_ACCESS_TOKEN = "accessToken"
    private const val KEY_REFRESH_TOKEN = "refreshToken"

    // ========== 토큰 상태 ==========
    var accessToken: String? = null
        /**
         * Only this object writes the tokens. Callers read them but must go through saveTokens,
         * reissue or logout to change them.
         */
        private set

    var refreshToken: String? = null
        private set

    /**
     * Volatile so other threads see the flag. handleForceLogout sets it to true and saveTokens
     * resets it to false.
     */
    @Volatile
    var isDuplicateLoginHandled: Boolean = false
        private set

    // 재발급 및 강제 로그아웃 시 사용할 애플리케이션 컨텍스트
    private var appContext: Context? = null

    /**
     * Serializes reissueAccessToken so concurrent failures trigger at most one network refresh at
     * a time.
     */
    private val refreshMutex = Mutex()

    /**
     * 앱 시작 시 SharedPreferences에서 토큰을 로드합니다.
     */
    fun init(context: Context) {
        // The application context is kept rather than the caller's, so it stays valid after an
        // activity dies. Forced logout silently skips clearing and navigation until this has been
        // set.
        appContext = context.applicationContext
        accessToken = PreferenceUtils.getWebKeyValue(context, KEY_ACCESS_TOKEN)
        refreshToken = PreferenceUtils.getWebKeyValue(context, KEY_REFRESH_TOKEN)
        
        // The profile is fetched only when a stored token is non-empty. After clearAllTokens
        // writes empty strings, the next start skips the fetch.
        if (!accessToken.isNullOrEmpty()) {
            MemberManager.fetchMemberProfile()
        }
    }

    /**
     * 로그인 성공 시 토큰을 저장합니다.
     */
    fun saveTokens(context: Context, access: String, refresh: String) {
        accessToken = access
        refreshToken = refresh
        // Clears the duplicate-login flag so a fresh login is no longer treated as logged out.
        isDuplicateLoginHandled = false
        PreferenceUtils.setWebKeyValue(context, KEY_ACCESS_TOKEN, access)
        PreferenceUtils.setWebKeyValue(context, KEY_REFRESH_TOKEN, refresh)
        MemberManager.fetchMemberProfile()
        Timber.tag("[Auth]").d("JwtTokenManager: 토큰 저장 완료")
    }

    /**
     * [테스트 전용] 가짜 accessToken을 강제로 주입합니다.
     */
    fun setAccessTokenForTest(token: String) {
        // Only the in-memory access token changes. Nothing is persisted and the refresh token is
        // untouched.
        accessToken = token
        Timber.tag("[Auth]").d("JwtTokenManager: 테스트용 토큰 주입됨")
    }

    /**
     * JWT 재발급 API를 호출하여 새로운 accessToken을 발급받습니다.
     * Mutex를 사용하여 동시에 여러 요청이 들어와도 최초 1회만 네트워크 호출이 일어나도록 보장합니다.
     * @param oldToken 갱신을 시도한 오래된 토큰 값. null이 아닐 경우 이미 다른 요청에 의해 갱신되었는지 확인합니다.
     */
    suspend fun reissueAccessToken(oldToken: String? = null, context: Context? = null): ReissueResult {
        return refreshMutex.withLock {
            // 1. 이미 갱신되었는지 체크 (더블 체크 패턴)
            if (oldToken != null && oldToken != accessToken) {
                Timber.tag("[Auth]").d("JwtTokenManager: 이미 다른 요청에 의해 토큰이 갱신되었습니다. (Skip Network)")
                return@withLock accessToken?.let { ReissueResult.Success(it) }
                    ?: ReissueResult.Failure("토큰이 초기화되어 재발급 불가")
            }

            // context가 없으면 appContext 사용
            val ctx = context ?: appContext ?: run {
                Timber.tag("[Auth]").d("JwtTokenManager: 컨텍스트가 없어 재발급 불가")
                return@withLock ReissueResult.Failure("컨텍스트가 없어 재발급 불가")
            }
            
            // An empty refresh token counts as missing, matching the empty strings written on
            // logout.
            val refToken = refreshToken?.takeIf { it.isNotEmpty() } ?: run {
                Timber.tag("[Auth]").d("JwtTokenManager: refreshToken이 없어 재발급 불가")
                return@withLock ReissueResult.Failure("refreshToken이 없어 재발급 불가")
            }

            Timber.tag("[Auth]").d("JwtTokenManager: accessToken 재발급 요청 전송 중 (Retrofit)...")
            // The call and the preference write run on IO while the mutex is still held. Waiting
            // callers therefore compare against the already updated token.
            return@withLock withContext(Dispatchers.IO) {
                try {
                    val response = LoginRepository.reissueAccessToken(refToken)
                    val result = response.result
                    if (response.code == 200 && result != null) {
                        val newAccessToken = result.accessToken
                        // Only the access token is replaced; the existing refresh token is kept.
                        accessToken = newAccessToken
                        PreferenceUtils.setWebKeyValue(ctx, KEY_ACCESS_TOKEN, newAccessToken)
                        Timber.tag("[Auth]").d("JwtTokenManager: accessToken 재발급 성공")
                        ReissueResult.Success(newAccessToken)
                    } else {
                        // A 403 code in the response body is handled the same way as an HTTP 403
                        // exception.
                        if (response.code == 403) {
                            Timber.tag("[Auth]").d("JwtTokenManager: 중복 로그인 감지 (403)")
                            handleDuplicateLogin(ctx)
                            ReissueResult.Failure("중복 로그인 감지 (403)")
                        } else {
                            val errorDetail = "code: ${response.code}, message: ${response.message}, " +
                                    "result: $result, resultAccessToken: ${result?.accessToken}"
                            Timber.tag("[Auth]").d("JwtTokenManager: 재발급 실패 - $errorDetail")
                            SentryUtils.captureMessage(
                                "토큰 재발급 API 응답 실패 상세",
                                mapOf(
                                    "response_code" to response.code.toString(),
                                    "response_message" to (response.message ?: "null"),
                                    "result_is_null" to (result == null).toString(),
                                    "result_accessToken_is_null" to (result?.accessToken == null).toString()
                                ),
                                SentryLevel.ERROR
                            )
                            ReissueResult.Failure("재발급 API 실패 - $errorDetail")
                        }
                    }
                } catch (e: HttpException) {
                    // 498 returns a failure but leaves the tokens in place; only 403 forces a
                    // logout.
                    val result = when (e.code()) {
                        498 -> {
                            Timber.tag("[Auth]").d("JwtTokenManager: 리프레시 토큰 만료 (HTTP 498)")
                            ReissueResult.Failure("리프레시 토큰 만료 (HTTP 498)")
                        }
                        403 -> {
                            Timber.tag("[Auth]").d("JwtTokenManager: 중복 로그인 감지 (HTTP 403)")
                            handleDuplicateLogin(ctx)
                            ReissueResult.Failure("중복 로그인 감지 (HTTP 403)")
                        }
                        else -> {
                            Timber.tag("[Auth]").d("JwtTokenManager: 재발급 HTTP 예외 발생: ${e.code()} ${e.message}")
                            ReissueResult.Failure("재발급 HTTP 예외 - ${e.code()} ${e.message}")
                        }
                    }
                    result
                } catch (e: Exception) {
                    // Any other exception becomes a Failure that carries the exception class name.
                    Timber.tag("[Auth]").d("JwtTokenManager: 재발급 예외 발생: ${e.message}")
                    ReissueResult.Failure("재발급 예외 발생 - ${e.javaClass.simpleName}: ${e.message}")
                }
            }
        }
    }

    fun handleForceLogout(code: Int, message: String) {
        // The flag is set before the context check, so it becomes true even if init never ran.
        isDuplicateLoginHandled = true
        val context = appContext ?: return

        // 토큰 및 유저 정보 초기화
        clearAllTokens(context)

        // Activity 종료 및 index 화면 이동 요청
        PelreRioApp.appScope.launch(Dispatchers.Main) {
            PelreRioApp.finishNativeActivityFlow.emit(Unit)
            PelreRioApp.webViewCommandFlow.emit(
                PelreRioApp.WebViewCommand(
                    "onNativeNavigation",
                    JSONObject().apply {
                        // Resulting payload:
                        // {"routeName":"index","query":{"code":403,"message":"..."}} for a
                        // duplicate login.
                        put("routeName", "index")
                        put("query", JSONObject().apply {
                            put("code", code)
                            put("message", message)
                        })
                    }.toString()
                )
            )
        }
    }

    private fun handleDuplicateLogin(context: Context) {
        // Always reports code 403 with a fixed duplicate-login message.
        handleForceLogout(403, "다른 기기에서 로그인되어 자동으로 로그아웃되었습니다.")
    }

    /**
     * 모든 토큰과 관련 정보를 초기화합니다.
     */
    private fun clearAllTokens(context: Context) {
        accessToken = null
        refreshToken = null
        // Empty strings are written rather than removing the keys. init and reissue both treat an
        // empty value as absent.
        PreferenceUtils.setWebKeyValue(context, KEY_ACCESS_TOKEN, "")
        PreferenceUtils.setWebKeyValue(context, KEY_REFRESH_TOKEN, "")

        // Also clears the Sentry user and the cached member data.
        SentryUtils.clearUser()
        MemberManager.clear()
        Timber.tag("[Auth]").d("JwtTokenManager: 모든 토큰 정보 초기화 완료")
    }
}
