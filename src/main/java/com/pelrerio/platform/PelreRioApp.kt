package com.pelrerio.platform

import android.app.Application
import android.content.pm.ApplicationInfo
import androidx.compose.ui.geometry.Offset
import androidx.work.Configuration
import com.pelrerio.platform.manager.CurrentLocationHelper
import com.pelrerio.platform.manager.ExerciseManager
import com.pelrerio.platform.manager.JwtTokenManager
import com.pelrerio.platform.manager.LocationForegroundServiceManager
import com.pelrerio.platform.network.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

class PelreRioApp : Application(), Configuration.Provider {

    /** A call the native side asks the web page to run: functionName(params). */
    data class WebViewCommand(val functionName: String, val params: String)

    companion object {
        lateinit var instance: PelreRioApp
            private set

        /** Work that must outlive a screen (uploads, logout, toasts). */
        val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        val webViewCommandFlow = MutableSharedFlow<WebViewCommand>(extraBufferCapacity = 16)
        val deepLinkFlow = MutableSharedFlow<String>(extraBufferCapacity = 1)
        val finishNativeActivityFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
        val isSplashCompleted = MutableStateFlow(false)

        // 이전 세대 화면(루트 MainActivity)이 페이지로 넘기는 GPS 데이터(JSON)와 앱 전경 여부
        val gpsDataFlow = MutableSharedFlow<String>(extraBufferCapacity = 16)
        val appForegroundFlow = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)

        // 디버그 플로팅 버튼 상태
        val showDebugFloatingButton = MutableStateFlow(false)
        val floatingButtonOffset = MutableStateFlow(Offset(0f, 300f))
        val showDebugMenu = MutableStateFlow(false)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        showDebugFloatingButton.value = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
        RetrofitClient.init(this)
        JwtTokenManager.init(this)
        ExerciseManager.init(this)
        LocationForegroundServiceManager.init(this)
        CurrentLocationHelper.initialize(this)
    }

    // WorkManager starts on first use from this configuration (the library's startup provider is
    // not merged into the manifest).
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
