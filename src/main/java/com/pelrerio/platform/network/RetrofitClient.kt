/*
 * Builds one OkHttp client and one Retrofit instance a single time, then exposes a proxy for each
 * API interface through read-only properties. Every proxy shares the same interceptor chain,
 * timeouts and Gson conversion. Each property is lateinit, so reading one before init throws
 * UninitializedPropertyAccessException.
 */
package com.pelrerio.platform.network

import android.content.Context
import com.chuckerteam.chucker.api.ChuckerCollector
import com.chuckerteam.chucker.api.ChuckerInterceptor
import com.chuckerteam.chucker.api.RetentionManager
import com.pelrerio.platform.network.api.AIApi
import com.pelrerio.platform.network.api.ChallengeApi
import com.pelrerio.platform.network.api.CommonApi
import com.pelrerio.platform.network.api.ExerciseApi
import com.pelrerio.platform.network.api.LoginApi
import com.pelrerio.platform.network.api.MemberApi
import com.pelrerio.platform.network.api.TestApi
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Public so other callers can reuse the same interceptors and timeouts; only init assigns it.
     */
    lateinit var okHttpClient: OkHttpClient
        private set
    private lateinit var appContext: Context
    lateinit var testApi: TestApi
        private set
    lateinit var commonApi: CommonApi
        private set
    lateinit var loginApi: LoginApi
        private set
    lateinit var exerciseApi: ExerciseApi
        private set
    lateinit var aiApi: AIApi
        private set
    lateinit var challengeApi: ChallengeApi
        private set
    lateinit var memberApi: MemberApi
        private set

    /**
     * The 60-second callTimeout bounds the whole call, so a 50-second connect leaves only 10
     * seconds to read, even though readTimeout alone allows 60.
     */
    fun init(context: Context) {
        synchronized(this) {
            // Later calls return at once, even with another context, so the clients are built only
            // once.
            if (::appContext.isInitialized) return

            appContext = context.applicationContext

            // Chucker 생성
            val chuckerCollector = ChuckerCollector(
                context = appContext,
                showNotification = false,
                retentionPeriod = RetentionManager.Period.ONE_HOUR
            )

            // Because it is added first below, it sees each request before ResponseInterceptor and
            // AuthInterceptor act on it, and each response after they return.
            val chuckerInterceptor = ChuckerInterceptor.Builder(appContext)
                .collector(chuckerCollector)
                .maxContentLength(250_000L)     // 너무 큰 body는 일부만 저장
                .alwaysReadResponseBody(true)   // 응답 body 강제 읽기
                .createShortcut(true)
                .build()

            // ★ HTTP OkHttpClient를 별도로 빌드하되, 공용으로 공유됨
            okHttpClient = OkHttpClient.Builder()
                // Chucker를 최외곽 인터셉터로 둠
                .addInterceptor(chuckerInterceptor)
                .addInterceptor(ResponseInterceptor())
                .addInterceptor(AuthInterceptor())
                .connectTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS)
                .callTimeout(60L, TimeUnit.SECONDS)
                .build()

            // ★ Retrofit에도 동일한 client 사용
            val retrofit = Retrofit.Builder()
                .baseUrl(ServerConfig.apiBaseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

            // Leading-slash paths in the interfaces resolve from the host root of
            // ServerConfig.apiBaseUrl, so any path segment in the base URL is dropped.
            testApi = retrofit.create(TestApi::class.java)
            commonApi = retrofit.create(CommonApi::class.java)
            loginApi = retrofit.create(LoginApi::class.java)
            exerciseApi = retrofit.create(ExerciseApi::class.java)
            aiApi = retrofit.create(AIApi::class.java)
            challengeApi = retrofit.create(ChallengeApi::class.java)
            memberApi = retrofit.create(MemberApi::class.java)
        }
    }
}
