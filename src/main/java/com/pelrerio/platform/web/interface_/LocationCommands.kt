/*
 * Registers five WebView bridge commands that start, stop, sync, pause and resume exercise
 * location tracking. Each handler receives a params map and a JavaScript callback name, works
 * through the ExerciseManager singleton or ExerciseDataUploader, and answers by posting
 * `callback(quotedJson)` to the WebView. Every handler first requires the WebView's context to be
 * a MainActivity and replies with an error otherwise. Start also checks location permission and
 * required parameters before calling ExerciseManager. Stop and sync run the upload on
 * PelreRioApp.appScope on the IO dispatcher. The handler lambdas return null on every path, so
 * results reach the page only through the callback.
 */
package com.pelrerio.platform.web.interface_

import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.pelrerio.platform.PelreRioApp
import com.pelrerio.platform.activity.MainActivity
import com.pelrerio.platform.manager.ExerciseDataUploader
import com.pelrerio.platform.manager.ExerciseManager
import com.pelrerio.platform.web.WebAppInterfaceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber

/**
 * 위치 추적 관련 핸들러
 */
object LocationCommands {
    
    /**
     * Command names the web side sends. Each is the key passed to registerHandler, so the page
     * must use exactly these strings or no handler runs.
     */
    const val START_LOCATION_TRACKING_V2 = "startLocationTrackingV2"
    const val STOP_LOCATION_TRACKING = "stopLocationTracking"
    const val SYNC_LOCATION_TRACKING = "syncLocationTracking"
    const val PAUSE_LOCATION_TRACKING = "pauseLocationTracking"
    const val RESUME_LOCATION_TRACKING = "resumeLocationTracking"
    
    /**
     * Must be called with the WebView before the page sends any of these commands. Four replies
     * use the keys resultCode, message and status; sync uses result, message and error instead.
     */
    fun registerHandlers(webView: WebView) {
        // startLocationTrackingV2
        WebAppInterfaceManager.registerHandler(webView, START_LOCATION_TRACKING_V2) { params, callback ->
            Timber.tag("[WebBridge]").d("$START_LOCATION_TRACKING_V2 ${params}")
            
            Timber.tag("[WebBridge]").d("WebAppCommandsManager startLocationTrackingV2 핸들러 시작")
            // Safe cast: if the WebView was built with a context that is not a MainActivity, this
            // is null and the handler replies with an error. The activity is needed below for the
            // permission check.
            val activity = webView.context as? MainActivity
            Timber.tag("[WebBridge]").d("Activity 확인: ${activity?.javaClass?.simpleName ?: "null"}")
            if (activity == null) {
                Timber.tag("[WebBridge]").d("Activity가 null입니다")
                val errorResult = JSONObject()
                errorResult.put("resultCode", -1)
                errorResult.put("message", "Activity context not available")
                errorResult.put("status", "error")
                // quote turns the JSON text into a JavaScript string literal. For example
                // {"resultCode":-1} becomes "{\"resultCode\":-1}", so the callback receives a
                // string it must parse, not an object.
                val resultJson = JSONObject.quote(errorResult.toString())
                // evaluateJavascript must run on the WebView's UI thread, and post queues it there
                // whatever thread the handler runs on.
                webView.post {
                    webView.evaluateJavascript("$callback($resultJson)", null)
                }
                // Leaves the lambda early so no later check or tracking call runs. The same early
                // return follows every error reply in this file.
                return@registerHandler null
            }
            
            // 위치 권한 체크
            val hasLocationPermission = ContextCompat.checkSelfPermission(activity, 
                android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
            
            Timber.tag("[WebBridge]").d("위치 권한 상태: ${hasLocationPermission}")
            // Only ACCESS_FINE_LOCATION is checked, so a user who granted only approximate
            // location gets status permission_denied. The handler does not request the permission.
            if (!hasLocationPermission) {
                Timber.tag("[WebBridge]").d("위치 권한이 없습니다")
                val errorResult = JSONObject()
                errorResult.put("resultCode", -1)
                errorResult.put("message", "Location permission required")
                errorResult.put("status", "permission_denied")
                val resultJson = JSONObject.quote(errorResult.toString())
                webView.post {
                    webView.evaluateJavascript("$callback($resultJson)", null)
                }
                return@registerHandler null
            }
            
            // 파라미터 추출
            val interval = when (val v = params["interval"]) {
                is Number -> v.toDouble()
                is String -> v.toDoubleOrNull() ?: 5.0
                // A number or numeric string is used as given, for example "3" gives 3.0. A
                // missing key, an unparsable string such as "abc", or any other type falls back to
                // 5.0. The value is not range-checked here and is passed on as cycle.
                null -> 5.0  // 기본값 5초
                else -> 5.0
            }
            // Only a String is accepted, so a JSON number such as 123 fails the cast and becomes
            // null. An empty string also becomes null, and both are rejected below as missing.
            val exerciseNo = (params["exerciseNo"] as? String)?.takeIf { it.isNotEmpty() }
            val exerciseType = (params["exerciseType"] as? String)?.takeIf { it.isNotEmpty() }
            
            // Unlike interval, there is no default: a missing or unparsable value stays null. Null
            // is rejected only for the gps type.
            val missionTime = when (val v = params["missionTime"]) {
                is Number -> v.toDouble()
                is String -> v.toDoubleOrNull()
                else -> null
            }
            
            // Optional. Null is passed through to ExerciseManager unchanged.
            val missionValue = when (val v = params["missionValue"]) {
                is Number -> v.toDouble()
                is String -> v.toDoubleOrNull()
                else -> null
            }
            
            // challengeNo는 선택값
            val challengeNo = (params["challengeNo"] as? String)?.takeIf { it.isNotEmpty() }
            // Same String rule as exerciseNo, but optional: null is passed on rather than
            // rejected.
            val gender = (params["gender"] as? String)?.takeIf { it.isNotEmpty() }
            // weight and height follow the missionTime rule, so a Number or numeric String gives a
            // Double and anything else gives null.
            val weight = when (val v = params["weight"]) {
                is Number -> v.toDouble()
                is String -> v.toDoubleOrNull()
                else -> null
            }
            val height = when (val v = params["height"]) {
                is Number -> v.toDouble()
                is String -> v.toDoubleOrNull()
                else -> null
            }
            
            // 파라미터 검증
            if (exerciseNo.isNullOrEmpty()) {
                // isNullOrEmpty also lets the compiler treat exerciseNo as non-null after this
                // check, which the start call below needs.
                Timber.tag("[WebBridge]").d("exerciseNo가 필수값입니다")
                val errorResult = JSONObject()
                errorResult.put("resultCode", -1)
                errorResult.put("message", "exerciseNo is required")
                errorResult.put("status", "parameter_missing")
                val resultJson = JSONObject.quote(errorResult.toString())
                webView.post {
                    webView.evaluateJavascript("$callback($resultJson)", null)
                }
                return@registerHandler null
            }
            
            // The log text says exerciseCategory, but the key checked here is exerciseType. Its
            // value is what gets passed as exerciseCategory.
            if (exerciseType.isNullOrEmpty()) {
                Timber.tag("[WebBridge]").d("exerciseCategory가 필수값입니다")
                val errorResult = JSONObject()
                errorResult.put("resultCode", -1)
                errorResult.put("message", "exerciseType is required")
                errorResult.put("status", "parameter_missing")
                val resultJson = JSONObject.quote(errorResult.toString())
                webView.post {
                    webView.evaluateJavascript("$callback($resultJson)", null)
                }
                return@registerHandler null
            }
            
            // gps 타입일 때 missionTime 필수 체크
            if (exerciseType.lowercase() == "gps" && missionTime == null) {
                // The type test ignores case, so "GPS" also lands here. For any other
                // exerciseType, a null missionTime passes this check and is forwarded. A
                // missionTime of "abc" counts as missing because it parsed to null.
                Timber.tag("[WebBridge]").d("gps 타입일 때 missionTime이 필수값입니다")
                val errorResult = JSONObject()
                errorResult.put("resultCode", -1)
                errorResult.put("message", "missionTime is required when exerciseType is 'gps'")
                errorResult.put("status", "parameter_missing")
                val resultJson = JSONObject.quote(errorResult.toString())
                webView.post {
                    webView.evaluateJavascript("$callback($resultJson)", null)
                }
                return@registerHandler null
            }
            
            Timber.tag("[WebBridge]").d("모든 조건 통과, ExerciseManager.startLocationTrackingV2() 호출 중...")
            
            // 실제 값들 로그
            Timber.tag("[WebBridge]").d("최종 전달 파라미터:")
            // These logs record the values after defaults and parsing, so they can differ from the
            // raw params logged at entry.
            Timber.tag("[WebBridge]").d("   interval: ${interval}초")
            Timber.tag("[WebBridge]").d("   exerciseNo: '${exerciseNo}'")
            Timber.tag("[WebBridge]").d("   exerciseCategory: '${exerciseType}'")
            Timber.tag("[WebBridge]").d("   missionTime: ${missionTime}")
            Timber.tag("[WebBridge]").d("   missionValue: ${missionValue}")
            Timber.tag("[WebBridge]").d("   challengeNo: '${challengeNo}'")
            Timber.tag("[WebBridge]").d("   gender: '${gender}'")
            Timber.tag("[WebBridge]").d("   weight: ${weight}")
            Timber.tag("[WebBridge]").d("   height: ${height}")
            Timber.tag("[WebBridge]").d("   exerciseCategory 제거됨 - 모든 로직이 running 기준으로 통일됨")
            
            // A failure inside startLocationTrackingV2 is logged and reported to the web side with
            // resultCode -1 and status "error".
            try {
                // Named arguments map the web keys onto ExerciseManager's parameters: interval
                // becomes cycle and exerciseType becomes exerciseCategory.
                ExerciseManager.getInstance().startLocationTrackingV2(
                    cycle = interval,
                    exerciseNo = exerciseNo,
                    exerciseCategory = exerciseType,
                    missionTime = missionTime,
                    missionValue = missionValue,
                    challengeNo = challengeNo,
                    gender = gender,
                    weight = weight,
                    height = height
                )
                Timber.tag("[WebBridge]").d("ExerciseManager.startLocationTrackingV2() 호출 완료")
            } catch (e: Exception) {
                Timber.tag("[WebBridge]").d("ExerciseManager.startLocationTrackingV2() 호출 실패: ${e.message}")
                e.printStackTrace()
                val errorResult = JSONObject()
                errorResult.put("resultCode", -1)
                errorResult.put("message", "Location tracking start failed: ${e.message}")
                errorResult.put("status", "error")
                val resultJson = JSONObject.quote(errorResult.toString())
                webView.post {
                    webView.evaluateJavascript("$callback($resultJson)", null)
                }
                // Returning here ensures the page gets only the error reply and never the success
                // reply below.
                return@registerHandler null
            }
            
            // This success reply is sent only when the start call above did not throw.
            val resultObj = JSONObject()
            // Status tracking is the same value the resume handler sends, so the page sees one
            // active state either way.
            resultObj.put("resultCode", 0)
            resultObj.put("message", "Background location tracking started (V2)")
            resultObj.put("status", "tracking")
            val resultJson = JSONObject.quote(resultObj.toString())
            webView.post {
                webView.evaluateJavascript("$callback($resultJson)", null)
            }
            Timber.tag("[WebBridge]").d("startLocationTrackingV2 핸들러 완료")
            null
        }
        
        // stopLocationTracking
        WebAppInterfaceManager.registerHandler(webView, STOP_LOCATION_TRACKING) { params, callback ->
            Timber.tag("[WebBridge]").d("$STOP_LOCATION_TRACKING ${params}")
            
            // The activity is kept here because the upload below receives it as its argument.
            val activity = webView.context as? MainActivity
            if (activity == null) {
                val errorResult = JSONObject()
                errorResult.put("resultCode", -1)
                errorResult.put("message", "Activity context not available")
                errorResult.put("status", "error")
                val resultJson = JSONObject.quote(errorResult.toString())
                webView.post {
                    webView.evaluateJavascript("$callback($resultJson)", null)
                }
                return@registerHandler null
            }
            // Only a real Boolean counts. The string "true" or the number 1 fails the cast and
            // gives false.
            val playTts = (params["playTts"] as? Boolean) ?: false
            // Stopping happens synchronously, before the upload is launched, so the upload starts
            // after the stop request has returned.
            ExerciseManager.getInstance().stopLocationTracking(playTts)
            
            // 운동 종료 시 모든 운동 데이터 업로드
            PelreRioApp.appScope.launch(Dispatchers.IO) {
                // The upload runs in the app-wide scope, so it can outlive this handler and the
                // page. Its failures are only logged, and the page is never told how the upload
                // ended.
                try {
                    ExerciseDataUploader.uploadAllExerciseLocationData(activity)
                    Timber.tag("[WebBridge]").d("모든 운동 데이터 업로드 완료")
                } catch (e: Exception) {
                    Timber.tag("[WebBridge]").d("운동 데이터 업로드 실패: ${e.message}")
                    e.printStackTrace()
                }
            }
            
            // This reply is sent right after the launch, without waiting for the upload. Status
            // stopped therefore means tracking was told to stop, not that any data was uploaded.
            val resultObj = JSONObject()
            resultObj.put("resultCode", 0)
            resultObj.put("message", "Location tracking stopped")
            resultObj.put("status", "stopped")
            val resultJson = JSONObject.quote(resultObj.toString())
            webView.post {
                webView.evaluateJavascript("$callback($resultJson)", null)
            }
            null
        }
        
        // syncLocationTracking
        WebAppInterfaceManager.registerHandler(webView, SYNC_LOCATION_TRACKING) { params, callback ->
            Timber.tag("[WebBridge]").d("Web 요청 : $SYNC_LOCATION_TRACKING ${params}")
            // This handler answers with result instead of resultCode and error instead of status.
            // The page must read different keys than for the other four commands.
            val activity = webView.context as? MainActivity
            if (activity == null) {
                // 실패 시 callback
                val errorResult = JSONObject()
                errorResult.put("result", -1)
                errorResult.put("message", "Activity context not available")
                errorResult.put("error", "Context is not MainActivity")
                val resultJson = JSONObject.quote(errorResult.toString())
                webView.post {
                    webView.evaluateJavascript("$callback($resultJson)", null)
                }
                return@registerHandler null
            }
            
            // 모든 운동 데이터 업로드 및 동기화 수행
            PelreRioApp.appScope.launch(Dispatchers.IO) {
                // Unlike stop, the callback here waits until the upload finishes or throws. The
                // reply is built on the IO thread and handed to the UI thread through
                // webView.post.
                try {
                    ExerciseDataUploader.uploadAllExerciseLocationData(activity)
                    Timber.tag("[WebBridge]").d("모든 운동 데이터 업로드 완료")
                    
                    // 성공 시 callback: { "result": 0, "message": "..." }
                    val successResult = JSONObject()
                    // Success is signaled by result 0. The message text is Korean and is meant to
                    // be shown or logged, not compared.
                    successResult.put("result", 0)
                    successResult.put("message", "위치 데이터 동기화가 성공적으로 완료되었습니다")
                    val resultJson = JSONObject.quote(successResult.toString())
                    webView.post {
                        webView.evaluateJavascript("$callback($resultJson)", null)
                    }
                } catch (e: Exception) {
                    Timber.tag("[WebBridge]").d("운동 데이터 업로드 실패: ${e.message}")
                    e.printStackTrace()
                    
                    // 실패 시 callback
                    val errorResult = JSONObject()
                    errorResult.put("result", -1)
                    errorResult.put("message", "위치 데이터 동기화 중 오류가 발생했습니다: ${e.message}")
                    // With Android's org.json, putting a null value removes the key, so when the
                    // exception has no message the reply carries no error field.
                    errorResult.put("error", e.message)
                    val resultJson = JSONObject.quote(errorResult.toString())
                    webView.post {
                        webView.evaluateJavascript("$callback($resultJson)", null)
                    }
                }
            }
            // Returns at once. The only reply arrives later from the coroutine, and only if the
            // upload call completes or throws.
            null
        }
        
        // pauseLocationTracking
        WebAppInterfaceManager.registerHandler(webView, PAUSE_LOCATION_TRACKING) { params, callback ->
            Timber.tag("[WebBridge]").d("$PAUSE_LOCATION_TRACKING ${params}")
            
            // Only the context type is checked. Pause needs neither location permission nor any
            // parameter.
            if (webView.context !is MainActivity) {
                val errorResult = JSONObject()
                errorResult.put("resultCode", -1)
                errorResult.put("message", "Activity context not available")
                errorResult.put("status", "error")
                val resultJson = JSONObject.quote(errorResult.toString())
                webView.post {
                    webView.evaluateJavascript("$callback($resultJson)", null)
                }
                return@registerHandler null
            }
            // Called with no arguments, so every params entry except the logged map is ignored.
            ExerciseManager.getInstance().pauseLocationTracking()
            
            // The reply always reports paused once the call returns; an exception from
            // pauseLocationTracking is not caught here.
            val resultObj = JSONObject()
            resultObj.put("resultCode", 0)
            resultObj.put("message", "Location tracking paused")
            resultObj.put("status", "paused")
            val resultJson = JSONObject.quote(resultObj.toString())
            webView.post {
                webView.evaluateJavascript("$callback($resultJson)", null)
            }
            null
        }
        
        // resumeLocationTracking
        WebAppInterfaceManager.registerHandler(webView, RESUME_LOCATION_TRACKING) { params, callback ->
            Timber.tag("[WebBridge]").d("$RESUME_LOCATION_TRACKING ${params}")
            
            // WebApp에서 보낸 missionTime 파라미터 추출 (단위: 초)
            val webAppMissionTime = when (val v = params["missionTime"]) {
                is Number -> v.toDouble()
                is String -> v.toDoubleOrNull()
                else -> null
            }
            // The log prints 0 for a missing value, but null, not 0, is what reaches
            // resumeLocationTracking.
            Timber.tag("[WebBridge]").d("WebApp에서 받은 missionTime: ${webAppMissionTime ?: 0}초")
            
            // missionTime is parsed before this check but used only after it, so a failed check
            // simply discards it.
            if (webView.context !is MainActivity) {
                val errorResult = JSONObject()
                errorResult.put("resultCode", -1)
                errorResult.put("message", "Activity context not available")
                errorResult.put("status", "error")
                val resultJson = JSONObject.quote(errorResult.toString())
                webView.post {
                    webView.evaluateJavascript("$callback($resultJson)", null)
                }
                return@registerHandler null
            }
            // missionTime is in seconds, per the comment above its parsing. A missing or
            // unparsable value arrives here as null, and ExerciseManager decides how to treat it.
            ExerciseManager.getInstance().resumeLocationTracking(webAppMissionTime)
            
            val resultObj = JSONObject()
            resultObj.put("resultCode", 0)
            resultObj.put("message", "Location tracking resumed")
            // Status tracking matches the start reply, so the page can treat resume and a fresh
            // start as the same active state.
            resultObj.put("status", "tracking")
            val resultJson = JSONObject.quote(resultObj.toString())
            webView.post {
                webView.evaluateJavascript("$callback($resultJson)", null)
            }
            null
        }
    }
}
