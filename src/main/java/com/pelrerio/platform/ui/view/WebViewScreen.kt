/*
 * Hosts the app's main WebView inside Compose and connects it to native image pickers, the camera,
 * push navigation and the back button. The view model raises request flags and holds JavaScript
 * callback names. LaunchedEffects watch those flags, clear them and start the matching
 * activity-result launcher. Each launcher's result either passes the chosen URIs to an upload
 * effect or reports a failure JSON to the page callback through evaluateJavascript. Pages load in
 * order: the initial URL once per WebView, then any pending push URL only after the view model
 * reports the home page as loaded.
 */
package com.pelrerio.platform.ui.view

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.gson.Gson
import com.pelrerio.platform.manager.CurrentLocationHelper
import com.pelrerio.platform.manager.ExerciseDataManager
import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.platform.utils.ImageUploadUtils
import com.pelrerio.platform.utils.PreferenceUtils
import com.pelrerio.platform.viewmodel.MainViewModel
import com.pelrerio.platform.web.PelreRioWebView
import com.pelrerio.platform.web.WebViewHandler
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber

/**
 * Builds the screen around a WebView the caller has already created. onWebViewCreated and
 * onChildWebViewContainerCreated hand that view and its container back out. getTopWebView is
 * forwarded only to the gallery and camera upload effects.
 */
@Composable
fun WebViewScreen(
    webView: PelreRioWebView,
    viewModel: MainViewModel = viewModel(),
    webViewHandler: WebViewHandler,
    onWebViewCreated: (PelreRioWebView) -> Unit,
    onChildWebViewContainerCreated: (FrameLayout) -> Unit,
    getTopWebView: () -> WebView?
) {
    // homeLoaded and pushUrl are state holders read inside the push-navigation effect below, so
    // that effect restarts whenever either value changes.
    val homeLoaded = viewModel.isHomeLoaded
    val pushUrl = viewModel.pushUrl

    val urlState = viewModel.url.collectAsState()

    val context = LocalContext.current

    val cameraStatus = remember { mutableStateOf(false) }

    // Compose 코루틴 스코프
    val coroutineScope = rememberCoroutineScope()

    // 자식 WebView 컨테이너
    val childWebViewContainer = remember { FrameLayout(context) }

    // ================================================================
    // ✅ 위치 준비(웜업), 권한 사전 요청 안함
    // ================================================================
    LaunchedEffect(Unit) {
        // Only fine location is checked. If it is granted, the location helper is warmed up when
        // this screen first composes; no permission prompt is ever shown from here.
        val fineGranted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        if (fineGranted) {
            // 권한이 이미 있으면 위치 준비만
            CurrentLocationHelper.warmup(context)
        } else {
            // 권한 없으면 로그만 남김
            Timber.tag("[App]").d("GPS 워밍업 생략 - 위치 권한 없음")
        }
    }

    // 이미지 업로드 관련 상태
    val imageUri = remember { mutableStateOf<Uri?>(null) }

    // 1. galleryLauncher 정의
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // The upload runs in the composition's coroutine scope, so it is cancelled if this
            // screen leaves composition.
            coroutineScope.launch {
                galleryUploadEffect(context, uri, viewModel, getTopWebView, webView)
            }
        } else {
            // The cancel paths share one payload shape: success false, cancelled true and a reason
            // code, so the page can tell a cancel apart from an upload failure.
            val errorResult = mapOf(
                "success" to false,
                "message" to "user cancelled",
                "cancelled" to true,
                "reason" to "userCancelled"
            )
            val errorJson = Gson().toJson(errorResult)
            // Gson produces the JSON text, and JSONObject.quote turns it into a quoted JavaScript
            // string literal. A callback named cb is therefore called as
            // cb("{\"success\":false,...}") and must parse the string itself. Nothing is sent when
            // no callback name is stored.
            val escapedJson = JSONObject.quote(errorJson)
            (viewModel.imageUploadCallback.value)?.let { callback ->
                webView.evaluateJavascript("$callback($escapedJson)", null)
            }
        }
    }

    // 2. cameraLauncher 정의
    val tempImageUri = remember { mutableStateOf<Uri?>(null) }
    // TakePicture writes into the URI given at launch and reports only a boolean. The URI is
    // therefore stored in imageUri beforehand, and the upload effect reads the photo from there. A
    // false result or a missing URI is treated as a cancel.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success && imageUri.value != null) {
            coroutineScope.launch {
                cameraUploadEffect(context, viewModel, getTopWebView, imageUri, webView)
            }
        } else {
            val errorResult = mapOf(
                "success" to false,
                "message" to "user cancelled",
                "cancelled" to true,
                "reason" to "userCancelled"
            )
            val errorJson = Gson().toJson(errorResult)
            val escapedJson = JSONObject.quote(errorJson)
            (viewModel.imageUploadCallback.value)?.let { callback ->
                webView.evaluateJavascript("$callback($escapedJson)", null)
            }
        }
    }

    // 3. photoPickerLauncher 정의 (Android 13+ 최대 이미지 제한 지원)
    val maxImageCount = viewModel.maxImageCount.value
    // maxItems는 최소 2 이상이어야 함 (플랫폼 제약사항)
    val maxItemsForPicker = maxImageCount.coerceAtLeast(2)

    // Keyed on maxImageCount, so a new holder is created when the limit changes. The holder is
    // reassigned on every composition, and the multi-gallery effect launches through it.
    val photoPickerLauncher = remember(maxImageCount) {
        mutableStateOf<ActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest>?>(null)
    }

    photoPickerLauncher.value = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = maxItemsForPicker)
    ) { uris ->
        if (uris.isNotEmpty()) {
            // maxImageCount가 1인데 2개 이상 선택된 경우 제한
            val limitedUris = if (maxImageCount == 1 && uris.size > 1) {
                // Example: a limit of 1 lets the picker allow 2; if the user picks 2, only the
                // first URI is kept. For limits of 2 or more, the picker itself enforces the count
                // and the list passes through unchanged.
                Timber.tag("[App]").d("PhotoPicker: Selected ${uris.size} images, limiting to 1 (maxCount: $maxImageCount)")
                listOf(uris.first())
            } else {
                uris
            }

            Timber.tag("[App]").d("PhotoPicker: ${limitedUris.size} images selected (maxItems: $maxImageCount)")
            coroutineScope.launch {
                // Multi-image results and their errors go to multiImageUploadCallback, while
                // camera and single-gallery results use imageUploadCallback.
                multiImageUploadEffect(context, limitedUris, viewModel, webView)
            }
        } else {
            val errorResult = mapOf(
                "success" to false,
                "message" to "user cancelled",
                "cancelled" to true,
                "reason" to "userCancelled"
            )
            val errorJson = Gson().toJson(errorResult)
            val escapedJson = JSONObject.quote(errorJson)
            (viewModel.multiImageUploadCallback.value)?.let { callback ->
                webView.evaluateJavascript("$callback($escapedJson)", null)
            }
        }
    }

    // 4. legacyGalleryLauncher 정의 (Android 12 이하 - 갤러리 직접 열기)
    val legacyGalleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // ACTION_PICK with EXTRA_ALLOW_MULTIPLE returns several items in clipData and a single
            // item in data. Both cases are gathered into one list, and null URIs are skipped.
            val data = result.data
            val uris = mutableListOf<Uri>()

            // 다중 선택: clipData 처리
            val clipData = data?.clipData
            if (clipData != null) {
                for (i in 0 until clipData.itemCount) {
                    val item = clipData.getItemAt(i)
                    item?.uri?.let { uris.add(it) }
                }
            } else {
                // 단일 선택: data.data 처리
                data?.data?.let { uris.add(it) }
            }

            if (uris.isNotEmpty()) {
                // Check if exceeded max count
                if (uris.size > maxImageCount) {
                    Timber.tag("[App]").d("LegacyGallery: ${uris.size} 이미지가 선택됐습니다. 최대 ${maxImageCount}개까지만 선택할 수 있습니다.")
                    // This path has no picker-side cap, so an over-limit selection is rejected
                    // whole rather than trimmed. For example, 5 images with a limit of 3 uploads
                    // nothing and sends reason maxCountExceeded, without the cancelled flag.
                    val errorResult = mapOf(
                        "success" to false,
                        "message" to "최대 ${maxImageCount}개까지만 선택할 수 있습니다.",
                        "reason" to "maxCountExceeded"
                    )
                    val errorJson = Gson().toJson(errorResult)
                    val escapedJson = JSONObject.quote(errorJson)
                    (viewModel.multiImageUploadCallback.value)?.let { callback ->
                        webView.evaluateJavascript("$callback($escapedJson)", null)
                    }
                    // Returning from the launcher lambda skips the upload launch below.
                    return@rememberLauncherForActivityResult
                }

                Timber.tag("[App]").d("LegacyGallery: ${uris.size} 이미지가 선택됐습니다. 최대 ${maxImageCount}개까지만 선택할 수 있습니다.")
                coroutineScope.launch {
                    legacyGalleryUploadEffect(context, uris, viewModel, webView)
                }
            } else {
                // RESULT_OK with no usable URI is reported as a user cancel, the same as a non-OK
                // result.
                val errorResult = mapOf(
                    "success" to false,
                    "message" to "user cancelled",
                    "cancelled" to true,
                    "reason" to "userCancelled"
                )
                val errorJson = Gson().toJson(errorResult)
                val escapedJson = JSONObject.quote(errorJson)
                (viewModel.multiImageUploadCallback.value)?.let { callback ->
                    webView.evaluateJavascript("$callback($escapedJson)", null)
                }
            }
        } else {
            val errorResult = mapOf(
                "success" to false,
                "message" to "user cancelled",
                "cancelled" to true,
                "reason" to "userCancelled"
            )
            val errorJson = Gson().toJson(errorResult)
            val escapedJson = JSONObject.quote(errorJson)
            (viewModel.multiImageUploadCallback.value)?.let { callback ->
                webView.evaluateJavascript("$callback($escapedJson)", null)
            }
        }
    }

    // 5. 카메라 권한 런처
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // The target URI is created only after permission is granted. It is then stored in
            // both state holders before launching, so the TakePicture result can find it.
            val uri = ImageUploadUtils.createImageUri(context)
            tempImageUri.value = uri
            imageUri.value = uri
            cameraLauncher.launch(uri)
        } else {
            // A denial is reported on the single-image callback with cancelled true and reason
            // permissionDenied.
            val errorResult = mapOf(
                "success" to false,
                "message" to "camera permission denied",
                "cancelled" to true,
                "reason" to "permissionDenied"
            )
            val errorJson = Gson().toJson(errorResult)
            val escapedJson = JSONObject.quote(errorJson)
            (viewModel.imageUploadCallback.value)?.let { callback ->
                webView.evaluateJavascript("$callback($escapedJson)", null)
            }
        }
    }

    // 6. LaunchedEffect로 상태 변화 감지
    val requestGallery by viewModel.requestGalleryUpload
    // The flag is cleared before launching so the next request can flip it from false to true and
    // restart this keyed effect. Left true, a repeat request would not change the key and nothing
    // would open.
    LaunchedEffect(requestGallery) {
        if (requestGallery) {
            viewModel.requestGalleryUpload.value = false
            galleryLauncher.launch("image/*")
        }
    }
    val requestCamera by viewModel.requestCameraUpload
    LaunchedEffect(requestCamera) {
        if (requestCamera) {
            viewModel.requestCameraUpload.value = false
            val permission = android.Manifest.permission.CAMERA
            // A missing grant goes through the permission launcher, and that launcher's callback
            // opens the camera. An existing grant opens the camera directly with a fresh URI.
            if (context.checkSelfPermission(permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                cameraPermissionLauncher.launch(permission)
                // 카메라 권한 요청 기록
                PreferenceUtils.markCameraRequested(context)
            } else {
                // 권한이 이미 허용된 경우 바로 카메라 열기
                val uri = ImageUploadUtils.createImageUri(context)
                tempImageUri.value = uri
                imageUri.value = uri
                cameraLauncher.launch(uri)
            }
        }
    }
    val requestMultiGallery by viewModel.requestMultiGalleryUpload
    // Also keyed on maxImageCount, so a limit change reruns this effect. Clearing the flag first
    // keeps a single request from opening the picker twice.
    LaunchedEffect(requestMultiGallery, maxImageCount) {
        if (requestMultiGallery) {
            viewModel.requestMultiGalleryUpload.value = false

            Timber.tag("[App]").d("MultiImagePicker: Android ${Build.VERSION.SDK_INT}, maxCount: $maxImageCount")

            // The split is at API 33. Below it, a gallery intent with no count limit is used and
            // the count is checked after the result returns. From 33 on, the photo picker launcher
            // built above is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // Android 12 이하: 갤러리 직접 열기
                Timber.tag("[App]").d("LegacyGallery: Android 12 이하 감지, 갤러리 Intent 사용")

                val intent = Intent(Intent.ACTION_PICK).apply {
                    type = "image/*"
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }

                // 패키지 매니저 사용
                val packageManager = context.packageManager
                // queryIntentActivities lists the apps that can handle the pick intent. The first
                // entry of a fixed preference list found among them is pinned with setPackage; if
                // none matches, the system chooses.
                val resolveInfoList = packageManager.queryIntentActivities(intent, 0)

                // 우선순위 순서대로 설치된 첫 번째 갤러리 앱 선택
                val preferredGalleries = listOf(
                    "com.sec.android.gallery3d",
                    "com.google.android.apps.photos",
                    "com.android.gallery3d",
                    "com.miui.gallery",
                    "com.oneplus.gallery"
                )
                val selectedPackage = preferredGalleries.firstOrNull { pkg ->
                    resolveInfoList.any { it.activityInfo.packageName == pkg }
                }
                if (selectedPackage != null) {
                    intent.setPackage(selectedPackage)
                    Timber.tag("[App]").d("LegacyGallery: 갤러리 앱 선택됨 - $selectedPackage")
                }

                // If launching throws, a GET_CONTENT intent with CATEGORY_OPENABLE and the same
                // type and multi-select extra is launched instead. An exception from that second
                // launch is not caught.
                try {
                    legacyGalleryLauncher.launch(intent)
                } catch (e: Exception) {
                    Timber.tag("[App]").d("LegacyGallery: 갤러리 직접 열기 실패, 기본 선택기 사용")
                    // 갤러리 직접 열기 실패 시 기본 선택기 사용
                    val fallbackIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        type = "image/*"
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        addCategory(Intent.CATEGORY_OPENABLE)
                    }
                    legacyGalleryLauncher.launch(fallbackIntent)
                }
            } else {
                // Android 13+: PhotoPicker 사용 (최대 이미지 제한 지원)
                Timber.tag("[App]").d("PhotoPicker: Android 13+ 감지, PhotoPicker 사용")

                // The request asks for images only, while the item cap comes from the contract
                // built with maxItemsForPicker. A null holder skips the launch without any
                // callback to the page.
                photoPickerLauncher.value?.launch(
                    androidx.activity.result.PickVisualMediaRequest(
                        ActivityResultContracts.PickVisualMedia.ImageOnly
                    )
                )
            }
        }
    }

    // Hands the child container to the caller once, on first composition.
    LaunchedEffect(Unit) {
        onChildWebViewContainerCreated(childWebViewContainer)
    }

    // 최초 홈 URL 로딩
    LaunchedEffect(webView) {
        // Loads the view model's current URL once per WebView instance; later changes to urlState
        // do not reload the page. post queues the load on the view's message queue instead of
        // running it inside the effect.
        onWebViewCreated(webView)
        webView.post {
            webView.loadUrl(urlState.value)
        }
    }

    // 푸시 알림이 지연된 경우 WebView가 로드된 이후 푸시 URL로 이동하도록 설정
    LaunchedEffect(homeLoaded.value, pushUrl.value) {
        // Push navigation waits for the home page. While homeLoaded is false the effect exits,
        // keeping the pending URL, and runs again when the flag turns true.
        if (!homeLoaded.value) return@LaunchedEffect

        val urlToLoad = pushUrl.value?.takeIf { it.isNotEmpty() } ?: return@LaunchedEffect

        // GPS 운동 기록 중에는 Push URL 페이지 이동 차단
        val isTracking = ExerciseDataManager.isExerciseActive.value
        val isPaused = ExerciseDataManager.isExercisePaused.value

        // While an exercise is tracking or paused, the push target is dropped rather than
        // deferred, so it will not open later.
        if (isTracking || isPaused) {
            Timber.tag("[App]").d("⚠️ GPS 운동 기록 중(tracking: $isTracking, paused: $isPaused)이므로 Push URL 페이지 이동을 차단합니다: ${pushUrl.value}")
            // Push URL 초기화
            viewModel.pushUrl.value = null
            return@LaunchedEffect
        }

        // URLs starting with http, which includes https, load as given. Others are appended to the
        // host returned by ServerConfig.webHost, so a path /notice/1 becomes that host followed by
        // /notice/1.
        val fullUrl = if (urlToLoad.startsWith("http"))  {
            urlToLoad
        } else {
            ServerConfig.webHost("https://m.dev.service.example") + urlToLoad
        }

        Timber.tag("[App]").d("Navigating to push URL: $fullUrl")
        webView.post {
            webView.loadUrl(fullUrl)
        }
        // Clearing pushUrl makes each push load once. The effect restarts on this change but exits
        // at the empty-URL check.
        viewModel.pushUrl.value = null
    }

    // 백버튼 처리 BackHandler
    BackHandler {
        // Every back press is consumed here and passed to the page's global onBackPressed
        // function; this handler never performs native back navigation.
        webView.evaluateJavascript("onBackPressed()", null)
    }


    // ================================================================
    // UI
    // ================================================================
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top
        ) {
            // factory runs when the view is first created. It nests the main WebView inside the
            // child container, which sits inside a full-size white FrameLayout. addView throws if
            // the WebView or the container already has a parent, so both must be detached when
            // this runs.
            AndroidView(
                factory = { ctx ->
                    FrameLayout(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        setBackgroundColor(android.graphics.Color.WHITE)
                        addView(childWebViewContainer)
                        childWebViewContainer.setBackgroundColor(android.graphics.Color.WHITE)
                        childWebViewContainer.addView(webView)
                        webView.setBackgroundColor(android.graphics.Color.WHITE)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
