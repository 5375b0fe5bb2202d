/*
 * Routes page-load and navigation events for the app's WebView on top of BasicWebViewClient. When
 * a main-frame request fails with a network error, the page is replaced by the bundled error.html,
 * which is given a BASE_URL from the view model once it finishes loading. Every other finished
 * page marks the home as loaded and receives a script that exposes the status-bar and bottom
 * safe-area heights as CSS variables. Hosts outside the internal domain list also get forced body
 * padding. Both URL-loading overloads go through handleExternalUrl, which returns null to let the
 * base class decide, or a Boolean that settles the load itself.
 */
package com.pelrerio.platform.web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.pelrerio.platform.MainActivity
import com.pelrerio.platform.viewmodel.MainViewModel
import com.dortalor.basic2.lib.WebViewHandler
import com.dortalor.basic2.utils.Debug
import com.dortalor.basic2.webview.BasicWebViewClient

import org.json.JSONObject

import java.net.URISyntaxException

/**
 * Uses the activity for resources, window insets and startActivity. Uses the view model for the
 * base URL and the home-loaded flag, and MainActivity for the bottom inset and the OAuth tab. The
 * activity and handler are also passed to BasicWebViewClient.
 */
class CustomWebViewClient(
    private var activity: Activity,
    private val webViewHandler: WebViewHandler,
    private val viewModel: MainViewModel,
    private val mainActivity: MainActivity
) : BasicWebViewClient(activity, webViewHandler) {

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Debug.printLog("###", "CustomWebViewClient onPageStarted url = $url")
    }

    /**
     * Returning right after loadUrl means the base handler never sees main-frame network failures.
     * Sub-resource errors and all other error codes still reach super.
     */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // 메인 프레임 요청에서만 처리 (서브 요청은 제외)
        if (request.isForMainFrame) {
            Debug.printLog("###", "CustomWebViewClient onReceivedError - errorCode: ${error.errorCode}, description: ${error.description}")

            // 네트워크 에러인 경우에만 error.html 로드
            // ERROR_HOST_LOOKUP (-2): 호스트를 찾을 수 없음 (DNS 실패)
            // ERROR_CONNECT (-6): 연결 실패
            // ERROR_TIMEOUT (-8): 타임아웃
            if (isNetworkError(error.errorCode)) {
                Debug.printLog("###", "Network error detected, loading error.html")
                // When this load finishes, onPageFinished recognizes it by the same path prefix.
                view.loadUrl("file:///android_asset/error.html")
                return
            }
        }
        // 다른 에러는 기본 처리
        super.onReceivedError(view, request, error)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        Debug.printLog("###", "CustomWebViewClient onPageFinished url = $url")

        // error.html 페이지인 경우 BASE_URL 설정만 수행
        if (url.startsWith("file:///android_asset/error.html")) {
            // error.html에 BASE_URL 주입
            val errorBaseUrl = viewModel.url.value
            // Reads the url value the view model holds at the moment error.html finishes, not the
            // URL of the request that failed.
            view.evaluateJavascript("BASE_URL = '$errorBaseUrl';", null)
            Debug.printLog("###", "BASE_URL injected into error.html: $errorBaseUrl")
            return  // error.html에서는 safe area 설정하지 않음
        }

        // Only pages other than error.html reach this line, external sites included.
        viewModel.isHomeLoaded.value = true

        // StatusBar와 SafeArea 높이 가져오기 (physical pixels)
        val statusBarHeight = getStatusBarHeight()
        // The bottom inset in physical pixels comes from MainActivity, while the top inset comes
        // from getStatusBarHeight below.
        val safeAreaBottom = mainActivity.getSafeAreaBottom()

        // Physical pixels를 CSS pixels (DP)로 변환
        // Android에서는 density를 사용 (예: xxxhdpi = 4.0)
        val density = activity.resources.displayMetrics.density
        // An Int divided by a Float gives a Float. For example, 96 px at density 4.0 yields 24.0,
        // so the script receives '24.0px', and a missing inset of 0 becomes '0.0px'.
        val statusBarHeightCss = statusBarHeight / density
        val safeAreaBottomCss = safeAreaBottom / density

        Debug.printLog("###", "StatusBar - Physical: ${statusBarHeight}px, CSS: ${statusBarHeightCss}px")
        Debug.printLog("###", "SafeArea Bottom - Physical: ${safeAreaBottom}px, CSS: ${safeAreaBottomCss}px")
        Debug.printLog("###", "Pixel Density: $density")

        // URL에 따라 다르게 처리
        val isExternal = isExternalSite(url)
        // External hosts get the CSS variables plus a style tag with !important body padding,
        // while internal hosts get only the variables. In both scripts, ${'$'}{...} leaves a
        // JavaScript template placeholder in the string, and JSONObject.quote turns the URL into a
        // valid string literal.
        Debug.printLog("###", "Is external site: $isExternal for URL: $url")

        // CSS 픽셀 값으로 변환하여 전달
        val safeAreaJS = if (isExternal) {
            // 외부 사이트용 - 강제 패딩 적용
            """
            (function() {
                // CSS 픽셀로 변환된 safe area 값 설정
                const safeAreaTop = '${statusBarHeightCss}px';
                const safeAreaBottom = '${safeAreaBottomCss}px';
                const root = document.documentElement;

                // CSS 변수 설정
                root.style.setProperty('--safe-area-top', safeAreaTop);
                root.style.setProperty('--safe-area-bottom', safeAreaBottom);
                root.style.setProperty('--safe-area-inset-top', safeAreaTop);
                root.style.setProperty('--safe-area-inset-bottom', safeAreaBottom);

                // 외부 사이트용 강제 패딩 적용 스타일
                const style = document.createElement('style');
                style.id = 'pelrerio-external-site-padding';
                style.textContent = `
                    :root {
                        --safe-area-top: ${'$'}{safeAreaTop} !important;
                        --safe-area-bottom: ${'$'}{safeAreaBottom} !important;
                        --safe-area-inset-top: ${'$'}{safeAreaTop} !important;
                        --safe-area-inset-bottom: ${'$'}{safeAreaBottom} !important;
                    }
                    body {
                        padding-top: ${'$'}{safeAreaTop} !important;
                        padding-bottom: ${'$'}{safeAreaBottom} !important;
                        box-sizing: border-box !important;
                        margin-top: 0 !important;
                        margin-bottom: 0 !important;
                    }
                    body > * {
                        box-sizing: border-box !important;
                    }
                `;
                document.head.appendChild(style);

                // 디버깅을 위한 콘솔 로그
                console.log('===== PELRERIO External Site Padding Applied =====');
                console.log('Top Padding:', safeAreaTop);
                console.log('Bottom Padding:', safeAreaBottom);
                console.log('URL:', ${JSONObject.quote(url)});
                console.log('Physical pixels - Top: ${statusBarHeight}px, Bottom: ${safeAreaBottom}px');
                console.log('Pixel Density:', $density);
            })();
            """.trimIndent()
        } else {
            // 내부 사이트용 - 데이터만 전달
            """
            (function() {
                // CSS 픽셀로 변환된 safe area 값 설정
                const safeAreaTop = '${statusBarHeightCss}px';
                const safeAreaBottom = '${safeAreaBottomCss}px';
                const root = document.documentElement;

                // CSS 변수 설정 (두 가지 방식 모두 지원)
                root.style.setProperty('--safe-area-top', safeAreaTop);
                root.style.setProperty('--safe-area-bottom', safeAreaBottom);
                root.style.setProperty('--safe-area-inset-top', safeAreaTop);
                root.style.setProperty('--safe-area-inset-bottom', safeAreaBottom);

                // 환경 변수 스타일 추가 (폴백용)
                const style = document.createElement('style');
                style.textContent = `
                    :root {
                        --safe-area-top: ${'$'}{safeAreaTop} !important;
                        --safe-area-bottom: ${'$'}{safeAreaBottom} !important;
                        --safe-area-inset-top: ${'$'}{safeAreaTop} !important;
                        --safe-area-inset-bottom: ${'$'}{safeAreaBottom} !important;
                    }
                `;
                document.head.appendChild(style);

                // 디버깅을 위한 콘솔 로그
                console.log('===== Safe Area Values (CSS pixels) =====');
                console.log('Top (Status Bar):', safeAreaTop);
                console.log('Bottom:', safeAreaBottom);
                console.log('Physical pixels - Top: ${statusBarHeight}px, Bottom: ${safeAreaBottom}px');
                console.log('Pixel Density:', $density);
                console.log('CSS Variables:');
                console.log('  --safe-area-inset-top:', getComputedStyle(root).getPropertyValue('--safe-area-inset-top'));
                console.log('  --safe-area-inset-bottom:', getComputedStyle(root).getPropertyValue('--safe-area-inset-bottom'));
            })();
            """.trimIndent()
        }

        // 패딩 값 적용
        view.evaluateJavascript(safeAreaJS, null)
    }

    /**
     * Status Bar 높이 계산 (physical pixels)
     */
    private fun getStatusBarHeight(): Int {
        // 시스템 리소스에서 StatusBar 높이 조회
        val resourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when no such dimen exists, which selects the 0 branch.
        val statusBarHeight = if (resourceId > 0) {
            activity.resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }

        // 리소스 값이 없으면 Android 11+ (API 30+)에서 WindowInsets 사용
        return if (statusBarHeight == 0 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // This line is reached only when the resource gave 0 on API 30 or newer.
            // rootWindowInsets is null before the decor view is attached, and the elvis operator
            // turns that into 0. Below API 30, a 0 from the resource is returned unchanged.
            val insets = activity.window.decorView.rootWindowInsets
            insets?.getInsets(android.view.WindowInsets.Type.statusBars())?.top ?: 0
        } else {
            statusBarHeight
        }
    }

    /**
     * 외부 사이트인지 확인
     */
    private fun isExternalSite(url: String): Boolean {
        val internalDomains = listOf(
            "m.dev.sample-app.example",
            "m.stg.sample-app.example",
            "m.sample-app.example",
            "dev.sample-app.example",
            "stg.sample-app.example",
            "sample-app.example",
            "localhost"
        )

        return try {
            val uri = Uri.parse(url)
            // URLs without a host, such as about: pages, return false here and are treated as
            // internal, so they get the variables without forced padding.
            val host = uri.host?.lowercase()?.takeIf { it.isNotEmpty() } ?: return false

            // 내부 도메인과 일치하거나 그 하위 도메인이면 false (내부 사이트)
            val isInternal = internalDomains.any {
                host == it || host.endsWith(".$it")
            }

            !isInternal
        } catch (e: Exception) {
            // A parse failure also maps to false, the internal treatment.
            Debug.printLog("###", "Error parsing URL for external site check: $url, error: ${e.message}")
            false
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        
        // A non-null result from handleExternalUrl ends the call with that value; null passes the
        // decision to BasicWebViewClient.
        handleExternalUrl(url)?.let { return it }
        
        return super.shouldOverrideUrlLoading(view, request)
    }

    /**
     * Older WebView versions call this String overload, and it goes through the same helper so
     * both paths behave alike.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        handleExternalUrl(url)?.let { return it }
        
        return super.shouldOverrideUrlLoading(view, url)
    }

    /**
     * True means the client handled the URL and the WebView does not load it. False means the
     * WebView loads it itself, and null defers to the base class. The OAuth and callback URLs are
     * web URLs, so they must be matched before the network-URL test would hand them to the base
     * class.
     */
    private fun handleExternalUrl(url: String): Boolean? {
        // Garmin OAuth URL 체크 - Chrome Custom Tabs에서 열기
        if (url.contains("connect.garmin.com/partner/oauth2Confirm")) {
            Debug.printLog("###", "Garmin OAuth URL detected: $url")
            return mainActivity.openGarminOAuthInCustomTab(url)
        }
        
        // Garmin OAuth callback URL 체크 - WebView에서 처리
        if (isGarminCallbackUrl(url)) {
            Debug.printLog("###", "Garmin OAuth callback URL detected, processing in main WebView: $url")
            // Returning false loads the callback directly in this WebView and bypasses the base
            // class's handling of web URLs.
            return false
        }
        
        // Any remaining http, https or javascript URL is left to the base class.
        if (URLUtil.isNetworkUrl(url) || URLUtil.isJavaScriptUrl(url)) {
            return null
        }
        
        // URLs that fail to parse are also deferred to the base class.
        val uri = try { Uri.parse(url) } catch (_: Exception) { return null }
        
        // intent: URLs are parsed into full Intents. Any other scheme, such as tel: or mailto:, is
        // sent as ACTION_VIEW, and if starting it throws, false lets the WebView attempt the load.
        return when (uri.scheme) {
            "intent" -> startSchemeIntent(url)
            else -> {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    true
                } catch (_: Exception) {
                    false
                }
            }
        }
    }
    
    private fun isGarminCallbackUrl(url: String): Boolean {
        // Matches the substring anywhere in the URL, not only in the host, for each of the three
        // listed hosts.
        return url.contains("m.dev.sample-app.example/watchCallback") ||
               url.contains("m.stg.sample-app.example/watchCallback") ||
               url.contains("m.sample-app.example/watchCallback")
    }

    private fun startSchemeIntent(url: String): Boolean {
        val intent = try { 
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME) 
        } catch (e: URISyntaxException) { 
            // A malformed intent: URI gives false, so the WebView attempts the load.
            return false 
        }

        return try { 
            // Adding the browsable category and clearing the component and selector limits
            // resolution to activities that accept browsable intents, instead of a target named
            // inside the URL.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            activity.startActivity(intent)
            true 
        } catch (e: ActivityNotFoundException) {
            // When no activity matches and the intent names a non-blank package, this opens that
            // package's store page through a market: URI. Without a package, or with no store app,
            // the result is false.
            intent.`package`?.takeIf { it.isNotBlank() }?.let { pkg ->
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))
                    true
                } catch (_: ActivityNotFoundException) {
                    false
                }
            } ?: false
        }
    }

    /**
     * 네트워크 연결 관련 에러인지 확인
     * 이 에러들이 발생하면 error.html 페이지를 표시
     */
    private fun isNetworkError(errorCode: Int): Boolean {
        // Besides the three codes listed in onReceivedError, unsupported-scheme, SSL-handshake and
        // I/O failures also lead to error.html. Every other code goes to the base handler.
        return when (errorCode) {
            WebViewClient.ERROR_HOST_LOOKUP,           // -2: 호스트를 찾을 수 없음 (DNS 실패)
            WebViewClient.ERROR_CONNECT,               // -6: 연결 실패
            WebViewClient.ERROR_TIMEOUT,               // -8: 타임아웃
            WebViewClient.ERROR_UNSUPPORTED_SCHEME,    // -10: 지원하지 않는 스킴
            WebViewClient.ERROR_FAILED_SSL_HANDSHAKE,  // -11: SSL 핸드셰이크 실패
            WebViewClient.ERROR_IO -> true             // -7: 읽기/쓰기 실패
            else -> false
        }
    }
}
