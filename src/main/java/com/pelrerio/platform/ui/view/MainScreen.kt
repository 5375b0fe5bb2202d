/*
 * Hosts a WebView page inside Compose, keeps a splash overlay on top until its GIF has finished
 * and at least five seconds have passed, and answers the page's image upload requests. The page
 * side sets request flags and callback names in MainViewModel. Effects here watch those flags,
 * reset them, and start a gallery, camera, photo picker or legacy gallery launcher. Each
 * launcher's result either goes to an upload helper or is reported back by calling the stored
 * JavaScript callback with a JSON failure payload. A pending push URL is loaded once the home page
 * has loaded, unless an exercise session is active or paused, and the shared FrameLayout and
 * WebView are handed out through the two creation callbacks.
 */
package com.pelrerio.platform.ui.view

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrerio.platform.manager.ExerciseDataManager
import com.pelrerio.platform.utils.ImageUploadUtils
import com.pelrerio.platform.viewmodel.MainViewModel
import com.dortalor.basic2.lib.WebViewHandler
import com.dortalor.basic2.utils.Debug
import com.dortalor.basic2.webview.WebViewModule
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 메인 화면 컴포저블
 * WebView 기반 메인 화면을 담당하는 UI 컴포넌트입니다.
 * 
 * 주요 기능:
 * - WebView 페이지 로딩 및 표시
 * - 스플래시 화면 관리 (최소 5초 표시 보장)
 * - 이미지 업로드 (갤러리/카메라)
 * - 멀티 이미지 선택 (Android 버전별 분기)
 * - 푸시 알림 URL 처리
 * - WebView Back Handler
 */
@Composable
fun MainScreen(
    webView: WebViewModule,
    viewModel : MainViewModel = viewModel(),
    webViewHandler: WebViewHandler,
    onWebViewCreated: (WebViewModule) -> Unit,
    onChildWebViewContainerCreated: (FrameLayout) -> Unit,
    getTopWebView: () -> android.webkit.WebView
) {

    // homeLoaded, pushUrl and the request flags are held as state objects and used as
    // LaunchedEffect keys below, so writing them from the ViewModel restarts the matching effect.
    val homeLoaded = viewModel.isHomeLoaded
    val pushUrl = viewModel.pushUrl
    val urlState = viewModel.url.collectAsState()

    val context = LocalContext.current
    // Remembered so that the same container is passed to onChildWebViewContainerCreated and
    // attached in the AndroidView factory across recompositions.
    val layout = remember { FrameLayout(context) }
    
    val coroutineScope = rememberCoroutineScope()   //컴포저블에서 코루틴을 생성하기 위해 사용

    // UI 상태 변수들
    val throwPermission = remember { mutableStateOf(false) } // 사용자 권한 확인 여부
    val isShowSplash = remember { mutableStateOf(true) } // 스플래시 화면 표시 여부  
    val gifShown = remember { mutableStateOf(false) }   // GIF 재생 완료 여부
    // Captured once on first composition, so the splash effect measures the display time from here
    // and not from when the GIF started.
    val splashStartTime = remember { System.currentTimeMillis() } // 스플래시 시작 시간 기록
    val tempCameraUri = remember { mutableStateOf<Uri?>(null) } // 카메라 촬영용 임시 URI
    
    // 이미지 업로드 관련 상태 변수들  
    val capturePhotoURL = remember { mutableStateOf<Uri?>(null) } // 카메라 촬영 이미지 URL
    // Read with .value during composition, so a change recomposes and re-keys the picker launcher
    // holder, the PhotoPicker maxItems and the multi-upload effect.
    val maxImageCount = viewModel.maxImageCount.value // 최대 이미지 선택 개수
    // Keyed on maxImageCount. The holder is reassigned with the launcher registered below on every
    // composition, and the Android 13+ branch launches whatever it currently holds.
    val pickMultipleMediaLauncher =
        remember(maxImageCount) { mutableStateOf<ActivityResultLauncher<PickVisualMediaRequest>?>(null) } // 다중 이미지 선택 런처

    // ViewModel에서 업로드 요청 상태 관찰
    val galleryRequest = viewModel.requestGalleryUpload
    val cameraRequest = viewModel.requestCameraUpload
    val multiGalleryRequest = viewModel.requestMultiGalleryUpload
    val maxCount = viewModel.maxImageCount
    // 위치 권한 확인 후 GPS 워밍업 (권한 있을 때만)
        LaunchedEffect(Unit) {
            // Runs once when the screen enters composition. The warmup is called only when fine
            // location is already granted, and no permission is requested here.
            if (ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                // 권한이 있을 때만 GPS 워밍업 수행
                com.pelrerio.platform.manager.CurrentLocationHelper.warmup(context)
            } else {
                Debug.printLog("###", "⏭️ GPS 워밍업 생략 - 위치 권한 없음")
            }
        }
        // GIF 애니메이션 완료 핸들러
        LaunchedEffect(gifShown.value) {
            // Only the change to true matters. If the GIF ends 3200 ms after splashStartTime,
            // remainingTime is 1800 and the effect waits that long; at 6000 ms remainingTime is
            // -1000 and the splash closes at once. Hiding it starts the 500 ms fade-out below.
            if (gifShown.value) {
                // 최소 5초 보장: 현재 시간에서 시작 시간을 뺀 후 5초에서 뺌
                val minimumDisplayTime = 5000L // 5초
                val elapsedTime = System.currentTimeMillis() - splashStartTime
                val remainingTime = minimumDisplayTime - elapsedTime
                
                if (remainingTime > 0) {
                    Debug.printLog("###", "스플래시 최소 시간 보장: ${remainingTime}ms 대기")
                    kotlinx.coroutines.delay(remainingTime.toLong()) // 남은 시간만큼 대기
                }
                
                val totalTime = System.currentTimeMillis() - splashStartTime
                Debug.printLog("###", "스플래시 종료 - 총 표시 시간: ${totalTime}ms")
                
                // 5초 보장 후 스플래시 종료 (홈 URL은 백그라운드에서 이미 로딩 시작됨)
                isShowSplash.value = false
            }
        }

    // 갤러리 이미지 선택 런처
    val imagePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // The upload runs in the composition's scope, so it is cancelled if MainScreen leaves
            // composition.
            coroutineScope.launch {
                uploadGalleryImage(context, uri, viewModel, getTopWebView, webView)
            }
        } else {
            // 갤러리 선택 취소
            val cancelledResult = JSONObject.quote(
                com.google.gson.Gson().toJson(mapOf(
                    "success" to false,
                    "message" to "user cancelled",
                    "cancelled" to true,
                    "reason" to "userCancelled"
                ))
            )
            // Gson serializes the failure map, and JSONObject.quote wraps it as a JavaScript
            // string literal, so the page callback receives a JSON string rather than an object.
            // If no callback name is stored, nothing is sent.
            viewModel.imageUploadCallback.value?.let { callback ->
                webView.evaluateJavascript("$callback($cancelledResult)", null)
            }
        }
    }

    // 카메라 런처
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { isSuccess ->
        if (isSuccess && capturePhotoURL.value != null) {
            // TakePicture returns only a Boolean, so the file location comes from capturePhotoURL,
            // which is set before the camera is launched.
            coroutineScope.launch {
                uploadCameraImage(context, viewModel, getTopWebView, capturePhotoURL, webView)
            }
        } else {
            // 카메라 취소/실패
            val cancelledResult = JSONObject.quote(
                com.google.gson.Gson().toJson(mapOf(
                    "success" to false,
                    "message" to "user cancelled",
                    "cancelled" to true,
                    "reason" to "userCancelled"
                ))
            )
            viewModel.imageUploadCallback.value?.let { callback ->
                webView.evaluateJavascript("$callback($cancelledResult)", null)
            }
        }
    }

    // 멀티미디어 런처 초기화
    pickMultipleMediaLauncher.value = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(
            // 1. PhotoPicker에 전달하는 maxItems를 실제 최대 개수로 별도 처리
            maxItems = maxImageCount.coerceAtLeast(2) // 최소 2개는 선택 가능하도록 설정
        )
    ) { uris ->
        if (uris.isNotEmpty()) {
            // 2. 반환된 URI 리스트를 maxImageCount에 맞게 수동으로 필터링
            val filteredUris = if (maxImageCount == 1 && uris.size > 1) {
                // PhotoPicker maxItems was raised to at least 2, so with maxImageCount 1 the
                // picker can return two images, and only the first URI is kept. For larger limits
                // the picker's own maxItems caps the count and the list passes through unchanged.
                Debug.printLog("###", "PhotoPicker: Selected ${uris.size} images, limiting to 1 (maxCount: $maxImageCount)")
                listOf(uris.first())
            } else {
                uris
            }
            Debug.printLog("###", "PhotoPicker: ${filteredUris.size} images selected (maxItems: $maxImageCount)")
            coroutineScope.launch {
                uploadMultipleImages(context, filteredUris, viewModel, webView)
            }
        } else { // 선택 취소
            val cancelledResult = JSONObject.quote(
                com.google.gson.Gson().toJson(mapOf(
                    "success" to false,
                    "message" to "user cancelled",
                    "cancelled" to true,
                    "reason" to "userCancelled"
                ))
            )

            // The multi-image paths report through multiImageUploadCallback, which is separate
            // from the imageUploadCallback used by the gallery and camera launchers.
            viewModel.multiImageUploadCallback.value?.let { callback ->
                webView.evaluateJavascript("$callback($cancelledResult)", null)
            }
        }
    }

    // Android 12 이하용 레거시 갤러리 런처
    val legacyGalleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        when (result.resultCode) {
            // Any other result code, such as a back press out of the picker, is treated as a
            // cancellation in the else branch.
            Activity.RESULT_OK -> {
                val data = result.data
                // ClipData is read first because multi-select pickers put the selection there.
                // data.data is used only when clipData is null, so a single selection still yields
                // one URI.
                val uris = mutableListOf<Uri>()

                // 다중 선택인 경우 ClipData 처리
                data?.clipData?.let { clipData ->
                    for (i in 0 until clipData.itemCount) {
                        clipData.getItemAt(i)?.uri?.let { uri ->
                            uris.add(uri)
                        }
                    }
                } ?: run {
                    // 단일 선택인 경우
                    data?.data?.let { uri ->
                        uris.add(uri)
                    }
                }
                
                if (uris.isNotEmpty()) {
                    // maxCount 제한 엄격하게 적용
                    if (uris.size > maxImageCount) {
                        // Unlike the PhotoPicker path, excess images are not trimmed. With
                        // maxImageCount 3 and five images chosen, nothing is uploaded and the page
                        // gets success false with reason maxCountExceeded.
                        Debug.printLog("###", "LegacyGallery: Selected ${uris.size} images, exceeds maxCount $maxImageCount - returning error")
                        
                        // 최대 개수 초과 시 실패 응답 반환
                        val errorResult = JSONObject.quote(
                            com.google.gson.Gson().toJson(mapOf(
                                "success" to false,
                                "message" to "최대 ${maxImageCount}개까지만 선택할 수 있습니다.",
                                "reason" to "maxCountExceeded"
                            ))
                        )
                        viewModel.multiImageUploadCallback.value?.let { callback ->
                            webView.evaluateJavascript("$callback($errorResult)", null)
                        }
                        // Returns from the result lambda only, which skips the upload launch
                        // below.
                        return@rememberLauncherForActivityResult
                    }
                    
                    Debug.printLog("###", "LegacyGallery: ${uris.size} images selected (max: $maxImageCount)")
                    coroutineScope.launch {
                        uploadLegacyGalleryImages(context, uris, viewModel, webView)
                    }
                } else {
                    // 선택 취소
                    val cancelledResult = JSONObject.quote(
                        com.google.gson.Gson().toJson(mapOf(
                            "success" to false,
                            "message" to "user cancelled",
                            "cancelled" to true,
                            "reason" to "userCancelled"
                        ))
                    )
                    viewModel.multiImageUploadCallback.value?.let { callback ->
                        webView.evaluateJavascript("$callback($cancelledResult)", null)
                    }
                }
            }
            else -> {
                // 취소
                val cancelledResult = JSONObject.quote(
                    com.google.gson.Gson().toJson(mapOf(
                        "success" to false,
                        "message" to "user cancelled",
                        "cancelled" to true,
                        "reason" to "userCancelled"
                    ))
                )
                viewModel.multiImageUploadCallback.value?.let { callback ->
                    webView.evaluateJavascript("$callback($cancelledResult)", null)
                }
            }
        }
    }

    // 카메라 권한 요청 런처
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // Follows the same order as the granted branch of the camera request effect: create a
            // target URI, store it for the result callback, then launch the camera to write into
            // it.
            val uri = ImageUploadUtils.createImageUri(context)
            tempCameraUri.value = uri
            capturePhotoURL.value = uri
            cameraLauncher.launch(uri)
        } else {
            // 권한이 거부되면 안드로이드 네이티브에서만 처리
            val permissionDeniedResult = JSONObject.quote(
                com.google.gson.Gson().toJson(mapOf(
                    "success" to false,
                    "message" to "camera permission denied",
                    "cancelled" to true,
                    "reason" to "permissionDenied"
                ))
            )
            // A denial is reported like a cancellation, with cancelled true, but with reason
            // permissionDenied so the page can tell the two cases apart.
            viewModel.imageUploadCallback.value?.let { callback ->
                webView.evaluateJavascript("$callback($permissionDeniedResult)", null)
            }
        }
    }

    // 갤러리 업로드 요청 감지
    LaunchedEffect(galleryRequest.value) {
        if (galleryRequest.value) {
            // The flag is reset before launching, so the effect restarts with false and does
            // nothing. A later request can then set it to true again to trigger a new launch; if
            // it stayed true, repeated requests would not change the key.
            viewModel.requestGalleryUpload.value = false  // 플래그 먼저 리셋
            imagePickerLauncher.launch("image/*")
        }
    }

    // 카메라 업로드 요청 감지
    LaunchedEffect(cameraRequest.value) {
        if (cameraRequest.value) {
            viewModel.requestCameraUpload.value = false  // 플래그 먼저 리셋
            
            // Checked at request time, so a permission granted in system settings since the last
            // request is picked up.
            val hasPermission = context.checkSelfPermission(android.Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED
            
            // Without permission, the camera is opened from the permission launcher's result
            // instead. markCameraRequested is called right after the request is launched, before
            // the user answers.
            when {
                hasPermission -> {
                    // 권한 허용됨 - 바로 카메라 실행
                    val uri = ImageUploadUtils.createImageUri(context)
                    tempCameraUri.value = uri
                    capturePhotoURL.value = uri
                    cameraLauncher.launch(uri)
                }
                
                else -> {
                    // 권한 요청
                    cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)

                    // 요청 기록 저장
                    com.pelrerio.platform.utils.PreferenceUtils.markCameraRequested(context)
                }
            }
        }
    }

    // 멀티 이미지 업로드 요청 감지
    LaunchedEffect(multiGalleryRequest.value, maxImageCount) {
        if (multiGalleryRequest.value) {
            viewModel.requestMultiGalleryUpload.value = false  // 플래그 먼저 리셋
            
            // 디버깅용 로그 추가
            Debug.printLog("###", "MultiImagePicker: Android ${android.os.Build.VERSION.SDK_INT}, maxCount: $maxImageCount")
            
            // API 33 is the cutoff. Below it, an ACTION_PICK intent with multi-select goes through
            // legacyGalleryLauncher; at 33 or above, the system PhotoPicker limited to images is
            // used.
            when {
                // 1. Android 12 이하 - 갤러리 바로 가기 시도
                android.os.Build.VERSION.SDK_INT < 33 -> {
                    Debug.printLog("###", "LegacyGallery: Android 12 이하 감지, 갤러리 Intent 사용")
                    
                    val intent = Intent(Intent.ACTION_PICK)
                    intent.type = "image/*"
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    
                    // 일반적인 갤러리 앱들로 바로 가기
                    val galleryPackages = listOf(
                        "com.sec.android.gallery3d",     // 삼성
                        "com.google.android.apps.photos", // 구글 포토
                        "com.android.gallery3d",         // 기본 갤러리
                        "com.miui.gallery",              // 샤오미
                        "com.oneplus.gallery"            // 원플러스
                    )
                    
                    // Lists the activities that can resolve the pick intent. The first entry of
                    // galleryPackages, in list order, that appears among them is chosen.
                    val packageManager = context.packageManager.queryIntentActivities(intent, 0)
                    val availableGallery = galleryPackages.find { packageName ->
                        packageManager.any { it.activityInfo.packageName == packageName }
                    }
                    
                    if (availableGallery != null) {
                        // setPackage restricts the intent to that app. When no package matches,
                        // the intent stays implicit and the system chooses the handler.
                        intent.setPackage(availableGallery)
                        Debug.printLog("###", "LegacyGallery: 갤러리 앱 선택됨 - $availableGallery")
                    }
                    
                    // If launching throws, a broader ACTION_GET_CONTENT intent with
                    // CATEGORY_OPENABLE is sent instead. Both results arrive in
                    // legacyGalleryLauncher, so the maxImageCount check applies to either one.
                    try {
                        legacyGalleryLauncher.launch(intent)
                    } catch (e: Exception) {
                        Debug.printLog("###", "LegacyGallery: 갤러리 직접 열기 실패, 기본 선택기 사용")
                        val fallbackIntent = Intent(Intent.ACTION_GET_CONTENT)
                        fallbackIntent.type = "image/*"
                        fallbackIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        fallbackIntent.addCategory(Intent.CATEGORY_OPENABLE)
                        legacyGalleryLauncher.launch(fallbackIntent)
                    }
                }
                // 2. Android 13 이상 - PhotoPicker 사용
                else -> {
                    Debug.printLog("###", "PhotoPicker: Android 13+ 감지, PhotoPicker 사용")
                    // This is a null-safe call: if the holder is empty, no picker opens and no
                    // callback is sent.
                    pickMultipleMediaLauncher.value?.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                }
            }
        }
    }

    //외부 래이아웃에 Container 설정
    LaunchedEffect(Unit) {
        // Runs once per entry into composition and hands over the same remembered container that
        // the AndroidView factory attaches.
        onChildWebViewContainerCreated(layout)
    }


    //웹뷰 설정
    LaunchedEffect(webView) {
        onWebViewCreated(webView)
    }

    // 푸시 알림 URL 처리 - 홈페이지 로딩 완료 후 푸시 URL로 이동
    LaunchedEffect(homeLoaded.value, pushUrl.value) {
        // The effect waits for both keys, so a push URL that arrives before the home page finishes
        // loading is kept and handled when homeLoaded turns true.
        if (homeLoaded.value && !pushUrl.value.isNullOrEmpty()) {
            // GPS 운동 기록 중이면 Push URL 이동 차단 (tracking + paused 상태 모두 체크)
            val isTracking = ExerciseDataManager.isExerciseActive.value
            val isPaused = ExerciseDataManager.isExercisePaused.value
            // A paused session counts as recording, so navigation is blocked then too. The URL is
            // discarded rather than deferred, so it is not replayed after the session ends.
            if (isTracking || isPaused) {
                Debug.printLog("###", "⚠️ GPS 운동 기록 중(tracking: $isTracking, paused: $isPaused)이므로 Push URL 페이지 이동을 차단합니다: ${pushUrl.value}")
                viewModel.pushUrl.value = null  // 즉시 클리어
                return@LaunchedEffect
            }
            
            // A value starting with http is used as is. Anything else is treated as a path and
            // appended to the fixed host, so "/notice/7" becomes that host followed by /notice/7.
            val url = if (pushUrl.value!!.startsWith("http")) {
                pushUrl.value!!
            } else {
                "https://m.dev.app.example${pushUrl.value}"
            }
            Debug.printLog("###", "Navigating to push URL: $url")
            
            // WebView로 푸시 URL 이동
            webView.post {
                // Posting queues the load on the WebView's message queue. pushUrl is cleared right
                // after, so the effect rerun caused by that change finds it empty and does not
                // load the page twice.
                webView.loadUrl(url)
            }
            
            // URL 사용 후 초기화 (한 번만 처리)
            viewModel.pushUrl.value = null
        }
    }

    // Back 키 핸들러
    androidx.activity.compose.BackHandler(enabled = false) {
        // enabled is false, so this handler does not intercept back presses and the script is
        // never evaluated from here.
        webView.evaluateJavascript("onBackPressed()", null)
    }


    //화면구성
    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color.White)) {
        Column(
            modifier = Modifier.fillMaxSize(),

            ) {

                // The factory runs once when the view is first created. It nests the remembered
                // layout, adds the WebView to it, and loads urlState.value as of that moment.
                // There is no update block, so later changes to the url flow do not reload the
                // page from here.
                AndroidView(
                    factory = { ctx ->
                        FrameLayout(ctx).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            setBackgroundColor(android.graphics.Color.WHITE)
                            addView(layout) // Host layout
                            layout.setBackgroundColor(android.graphics.Color.WHITE)
                            layout.addView(webView)
                            webView.setBackgroundColor(android.graphics.Color.WHITE)
                            webView.loadUrl(urlState.value)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // 마지막에 항상 스플래시 (visible 제어 가능)
            AnimatedVisibility(
                visible = isShowSplash.value,
                exit = fadeOut(animationSpec = tween(500), targetAlpha = 0f)
            ) {
                // Drawn after the Column inside the Box, so it covers the WebView while the page
                // loads underneath. The callback only sets gifShown, and the splash effect above
                // decides when the overlay actually hides.
                SplashScreen(viewModel){
                    Debug.printLog("###", "GIF 재생 완료")
                    gifShown.value = true
                }
            }
            // 업데이트 안내 (showOptionalUpdate / showMandatoryUpdate 커맨드)
            if (viewModel.showOptionalUpdate.value) {
                // The optional dialog closes by clearing its flag. The mandatory dialog gets no
                // dismiss callback here, so it stays up while showMandatoryUpdate is true.
                OptionalUpdateDialog(viewModel) { viewModel.showOptionalUpdate.value = false }
            }
            if (viewModel.showMandatoryUpdate.value) {
                MandatoryUpdateDialog(viewModel)
            }
        }
    }
