/*
 * Sets up the WebView's JavaScript handlers by handing each domain to its own command object, and
 * keeps no state of its own. A caller registers the default handlers first and may then add the
 * extra test handlers. The Google sign-in launcher and the sign-in result both pass straight
 * through to AuthCommands. clearHandlers removes everything that was registered on that WebView.
 */
package com.pelrerio.platform.manager

import android.content.Intent
import android.webkit.WebView

import androidx.activity.result.ActivityResultLauncher

import com.pelrerio.platform.web.WebAppInterfaceManager
import com.pelrerio.platform.web.interface_.AppCommands
import com.pelrerio.platform.web.interface_.AuthCommands
import com.pelrerio.platform.web.interface_.DeviceCommands
import com.pelrerio.platform.web.interface_.HealthCommands
import com.pelrerio.platform.web.interface_.LocationCommands
import com.pelrerio.platform.web.interface_.LocationUtilCommands
import com.pelrerio.platform.web.interface_.MediaCommands
import com.pelrerio.platform.web.interface_.PermissionCommands
import com.pelrerio.platform.web.interface_.PushCommands
import com.pelrerio.platform.web.interface_.ShareCommands
import com.pelrerio.platform.web.interface_.StorageCommands
import com.pelrerio.platform.web.interface_.UICommands

/**
 * WebView JavaScript 인터페이스 핵심 매니저
 *
 * 핸들러 등록을 도메인별 커맨드 클래스에 위임합니다.
 */
object WebInterfaceManager {

    fun setGoogleSignInLauncher(launcher: ActivityResultLauncher<Intent>) {
        // This only forwards the launcher; AuthCommands holds it, not this object.
        AuthCommands.setGoogleSignInLauncher(launcher)
    }

    /**
     * Registers each domain's handlers on the same WebView in turn, so a new domain needs its own
     * call here.
     */
    fun registerDefaultHandlers(webView: WebView) {
        StorageCommands.registerHandlers(webView)
        UICommands.registerHandlers(webView)

        DeviceCommands.registerHandlers(webView)
        AppCommands.registerHandlers(webView)
        MediaCommands.registerHandlers(webView)
        PushCommands.registerHandlers(webView)
        PermissionCommands.registerHandlers(webView)
        AuthCommands.registerHandlers(webView)
        ShareCommands.registerHandlers(webView)
        LocationCommands.registerHandlers(webView)
        HealthCommands.registerHandlers(webView)
    }

    /**
     * HealthKit 테스트용 JavaScript 핸들러 추가 등록
     */
    fun addHealthKitTestHandlers(webView: WebView) {
        // These handlers are kept out of registerDefaultHandlers, so they exist only when this
        // method is also called.
        LocationUtilCommands.registerHandlers(webView)
        AppCommands.registerNavigationHandler(webView)

        UICommands.registerSystemBarHandler(webView)
    }

    /**
     * Google Sign In 콜백 처리
     *
     * @param data Google Sign In 인텐트 데이터 (null 가능)
     */
    fun handleGoogleSignInResult(data: Intent?) {
        // The nullable intent is passed on unchanged, and AuthCommands handles the null case.
        AuthCommands.handleGoogleSignInResult(data)
    }

    fun clearHandlers(webView: WebView) {
        // WebView calls belong on its UI thread, and post queues the clear there, so it runs after
        // this method returns.
        webView.post {
            WebAppInterfaceManager.clear(webView)
        }
    }
}
