/*
 * Drives page loading for the app's WebView. Main-frame network failures are replaced by a bundled
 * error page, which gets the server base URL injected once it finishes loading. Every other
 * finished page sets the view model's home-loaded flag and receives JavaScript that exposes the
 * status-bar and bottom insets as CSS variables; forced body padding is added only for hosts
 * outside the internal list. Both shouldOverrideUrlLoading overloads go through handleExternalUrl.
 * It sends the OAuth confirm URL to MainActivity, lets callback, web and javascript URLs load
 * normally, and passes any other scheme to Android intents.
 */
package com.pelrerio.platform.web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.WindowInsets
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pelrerio.platform.activity.MainActivity
import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.platform.viewmodel.MainViewModel
import java.net.URISyntaxException
import org.json.JSONObject
import timber.log.Timber

/**
 * 기본 WebViewClient를 확장한 PELRERIO 전용 WebViewClient 클래스입니다.
 * 표준 웹 로딩을 담당하고, 커스텀 로직(네이티브 동작 등)은 MainActivity에서 수행합니다.
 */
class PelreRioWebViewClient(
    private val activity: Activity,
    private val webViewHandler: WebViewHandler,
    private val viewModel: MainViewModel,
    private val mainActivity: MainActivity
) : WebViewClient() {

    /**
     * 페이지 로딩이 시작될 때 호출됩니다.
     */
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Timber.d("PelreRioWebViewClient onPageStarted url = $url")
    }
    

    /**
     * 웹 리소스 로딩 중 에러가 발생했을 때 호출됩니다.
     */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // 메인 프레임에서 발생한 에러만 처리
        if (request.isForMainFrame) {
            // Only main-frame failures reach this branch; failed subresources such as images or
            // scripts fall to the default handling below.
            val errorCode = error.errorCode
            val description = error.description
            Timber.d("PelreRioWebViewClient onReceivedError - errorCode: $errorCode, description: $description")
            
            // 네트워크 에러 체크
            if (isNetworkError(errorCode)) {
                // Connectivity-type codes (lookup, connect, timeout, SSL handshake, I/O,
                // unsupported scheme) swap the page for the local error page.
                Timber.d("Network error detected, loading error.html")
                view.loadUrl("file:///android_asset/error.html")
            } else {
                // Main-frame errors with any other code keep WebView's default handling.
                super.onReceivedError(view, request, error)
            }
        } else {
            super.onReceivedError(view, request, error)
        }
    }

    /**
     * 페이지 로딩이 완료될 때 호출됩니다.
     */
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        Timber.d("PelreRioWebViewClient onPageFinished url = $url")
        
        // error.html인 경우 BASE_URL 설정
        if (url.startsWith("file:///android_asset/error.html")) {
            // The error page is a local file, so the base URL is written into its global BASE_URL
            // only after it finishes loading. The value is derived the same way as the view
            // model's initial URL.
            val baseUrl = ServerConfig.webHost("https://m.dev.corp.example")
            view.evaluateJavascript("BASE_URL = '$baseUrl';", null)
            Timber.d("BASE_URL injected into error.html: $baseUrl")
        } else {
            // 홈 로딩 완료 표시
            viewModel.isHomeLoaded.value = true

            // Both insets are raw physical pixels. The top comes from getStatusBarHeight, and the
            // bottom is read from MainActivity at each page finish, so its current value is used.
            val statusBarHeight = getStatusBarHeight()
            val safeAreaBottom = mainActivity.safeAreaBottom
            val pixelDensity = activity.resources.displayMetrics.density
            
            // 픽셀을 CSS 픽셀로 변환 (density로 나눔)
            val safeAreaTopCss = statusBarHeight / pixelDensity
            // Int divided by Float gives a Float. For example, 72 px at density 3.0 becomes 24.0,
            // which is interpolated into the script as '24.0px'.
            val safeAreaBottomCss = safeAreaBottom / pixelDensity
            
            Timber.d("StatusBar - Physical: ${statusBarHeight}px, CSS: ${safeAreaTopCss}px")
            Timber.d("SafeArea Bottom - Physical: ${safeAreaBottom}px, CSS: ${safeAreaBottomCss}px")
            Timber.d("Pixel Density: $pixelDensity")
            
            // URL별 분기: 외부 사이트인지 확인
            val isExternalSite = isExternalSite(url)
            // Hosts missing from the internal list get the padding script. Internal, hostless or
            // unparseable URLs get only the variables.
            Timber.d("Is external site: $isExternalSite for URL: $url")
            
            // URL별 분기 처리 (CSS 픽셀 값으로 설정)
            val jsCode = if (isExternalSite) {
                // 외부 사이트: 강제 패딩 적용
                """
                (function() {
                    // CSS 픽셀로 변환된 safe area 값 설정
                    const safeAreaTop = '${safeAreaTopCss}px';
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
                    console.log('Pixel Density:', $pixelDensity);
                })();
            """.trimIndent()
            } else {
                // 내부 웹: CSS 변수만 설정
                """
                (function() {
                    // CSS 픽셀로 변환된 safe area 값 설정
                    const safeAreaTop = '${safeAreaTopCss}px';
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
                    console.log('Pixel Density:', $pixelDensity);
                    console.log('CSS Variables:');
                    console.log('  --safe-area-inset-top:', getComputedStyle(root).getPropertyValue('--safe-area-inset-top'));
                    console.log('  --safe-area-inset-bottom:', getComputedStyle(root).getPropertyValue('--safe-area-inset-bottom'));
                })();
            """.trimIndent()
            }
            
            // Both scripts set the four inset variables inline on the root element and again in an
            // appended style rule with !important. The external variant also pads the body top and
            // bottom and zeroes its vertical margins. The URL is embedded through
            // JSONObject.quote, which produces a quoted, escaped JavaScript string literal. Each
            // finished load appends another style element.
            view.evaluateJavascript(jsCode, null)
        }
    }
    
    /**
     * Status bar height를 동적으로 계산합니다.
     * resource 값을 우선 사용하고, 값이 없으면 API 30+에서 WindowInsets를 사용합니다.
     */
    private fun getStatusBarHeight(): Int {
        // getIdentifier returns 0 when the platform dimen is absent, which leaves the height at 0.
        val resourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        var statusBarHeight = 0
        
        if (resourceId > 0) {
            statusBarHeight = activity.resources.getDimensionPixelSize(resourceId)
        }
        
        // API 30+에서 WindowInsets 사용
        if (statusBarHeight == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // This fallback runs only when the resource gave 0 and the device is on API 30 or
            // newer. rootWindowInsets is null while the decor view is detached, and in that case 0
            // is returned.
            val insets = activity.window.decorView.rootWindowInsets?.getInsets(WindowInsets.Type.statusBars())
            if (insets != null) {
                statusBarHeight = insets.top
            }
        }
        
        return statusBarHeight
    }
    
    /**
     * URL이 외부 사이트인지 확인합니다.
     * 내부 웹: *.corp.example 도메인
     * 외부 사이트: 그 외 모든 도메인
     */
    private fun isExternalSite(url: String): Boolean {
        // The list is rebuilt on every call. A host counts as internal when it equals an entry or
        // ends with a dot plus that entry. For example, api.localhost is internal, while
        // mylocalhost is external.
        val internalDomains = listOf(
            "m.dev.corp.example",
            "m.stg.corp.example",
            "m.corp.example",
            "dev.corp.example",
            "stg.corp.example",
            "corp.example",
            "localhost"
        )
        
        return try {
            val uri = Uri.parse(url)
            // The host is lowercased so that letter case in the URL does not change the match.
            val host = uri.host?.lowercase()
            
            if (host.isNullOrEmpty()) {
                // URLs without a host, such as file URLs, are classed as internal and receive only
                // the variables.
                return false
            }
            
            // 내부 도메인 목록에 있는 경우 내부 웹으로 판단
            val isInternal = internalDomains.any { domain ->
                host == domain || host.endsWith(".$domain")
            }
            
            // 내부 도메인이 아니면 외부 사이트로 판단
            !isInternal
        } catch (e: Exception) {
            Timber.d("Error parsing URL for external site check: $url, error: ${e.message}")
            false // 파싱 실패 시 내부 웹으로 간주
        }
    }

    /**
     * URL 로딩을 오버라이드하여 가로채거나 커스텀 동작을 수행합니다.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // A non-null result from handleExternalUrl is the final decision. A null result defers to
        // the default, which loads the URL in this WebView.
        val url = request.url.toString()
        
        handleExternalUrl(url)?.let { return it }

        return super.shouldOverrideUrlLoading(view, request)
    }

    /**
     * Deprecated된 URL 로딩을 오버라이드합니다.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // The String overload follows the same path, so both overloads decide identically.
        handleExternalUrl(url)?.let { return it }
        
        return super.shouldOverrideUrlLoading(view, url)
    }

    /**
     * 특정 URL 처리 로직 (가민 OAuth 등을 위한 훅)
     * 처리 결과(true/false)를 반환하고, 기본 처리가 필요하면 null을 반환합니다.
     */
    private fun handleExternalUrl(url: String): Boolean? {
        // Garmin OAuth URL 체크 - Custom Tab으로 처리
        if (url.contains("connect.garmin.com/partner/oauth2Confirm")) {
            // MainActivity's Boolean becomes the override result, so the WebView loads this page
            // itself only when that method returns false.
            Timber.d("Garmin OAuth URL detected: $url")
            return mainActivity.openGarminOAuthInCustomTab(url)
        }
        
        // Garmin OAuth 콜백 URL 체크 - 메인 WebView에서 처리하도록 기본 동작
        if (isGarminCallbackUrl(url)) {
            // This check sits before the network-URL rule, so callback URLs never reach the intent
            // handling. Returning false has the same effect as the default: the page loads in this
            // WebView.
            Timber.d("Garmin OAuth callback URL detected, processing in main WebView: $url")
            // 기본 동작을 사용하여 메인 WebView에서 처리
            return false
        }
        
        // 일반적인 HTTP/HTTPS URL이나 JS는 여기서 처리하지 않음 (WebView 내부 처리)
        if (URLUtil.isNetworkUrl(url) || URLUtil.isJavaScriptUrl(url)) {
            // http, https and javascript: URLs return null and load inside the WebView.
            return null
        }
        
        val uri = try {
            Uri.parse(url)
        } catch (e: Exception) {
            return null
        }
        // intent: URLs go to startSchemeIntent. Any other scheme, such as tel: or mailto:, is
        // offered to the system as ACTION_VIEW. The result is false when that throws, which leaves
        // the WebView to attempt the load itself.
        when (uri.scheme) {
            "intent" -> return startSchemeIntent(url)
            else -> {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    activity.startActivity(intent)
                    return true
                } catch (e: Exception) {
                    return false
                }
            }
        }
    }
    
    /**
     * Garmin OAuth 콜백 URL인지 확인합니다.
     */
    private fun isGarminCallbackUrl(url: String): Boolean {
        // Matches the callback path under any of the three listed mobile hosts by substring,
        // anywhere in the URL.
        return url.contains("m.dev.corp.example/watchCallback") ||
                url.contains("m.stg.corp.example/watchCallback") ||
                url.contains("m.corp.example/watchCallback")
    }

    /**
     * Intent 스킴 URL을 처리합니다.
     */
    private fun startSchemeIntent(url: String): Boolean {
        // A malformed intent URI returns false without launching anything.
        val schemeIntent = try {
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        } catch (e: URISyntaxException) {
            return false
        }
        // Adding BROWSABLE and clearing component and selector make the launch resolve only
        // through activities that accept browsable implicit intents, not through a component named
        // in the URI.
        schemeIntent.addCategory(Intent.CATEGORY_BROWSABLE)
        schemeIntent.component = null
        schemeIntent.selector = null

        try {
            activity.startActivity(schemeIntent)
            return true
        } catch (e: ActivityNotFoundException) {
            // When no app handles the intent, the package named in the URI is opened in a store
            // app through a market: link. Without a package name, control falls through to the
            // final false.
            val packageName = schemeIntent.`package`
            if (!packageName.isNullOrBlank()) {
                // If no store app is present, false is returned.
                try {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW, 
                            Uri.parse("market://details?id=$packageName")
                        )
                    )
                    return true
                } catch (e: ActivityNotFoundException) {
                    return false
                }
            }
        }
        return false
    }
    
    /**
     * 네트워크 에러인지 확인
     */
    private fun isNetworkError(errorCode: Int): Boolean {
        // ERROR_UNSUPPORTED_SCHEME is included, so a main-frame load with an unhandled scheme also
        // shows the error page.
        return errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                errorCode == WebViewClient.ERROR_CONNECT ||
                errorCode == WebViewClient.ERROR_TIMEOUT ||
                errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME ||
                errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE ||
                errorCode == WebViewClient.ERROR_IO
    }
}
