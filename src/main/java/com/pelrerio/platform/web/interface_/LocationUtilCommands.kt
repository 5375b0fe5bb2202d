/*
 * Registers four WebView bridge commands that page script can call. They check whether location
 * providers are on, fetch a single current position, open the system location settings and start
 * playback of an audio URL. Three handlers answer by posting a JavaScript call to the
 * page-supplied callback name, with a JSON payload whose result is 0 on success or -1 on failure.
 * The payload is serialized and then passed through JSONObject.quote, so the callback receives a
 * JSON string that the page must parse itself. These handlers return null as their direct value.
 * The settings handler posts no callback and returns fixed text instead.
 */
package com.pelrerio.platform.web.interface_

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.webkit.WebView

import androidx.core.content.ContextCompat

import com.pelrerio.platform.manager.CurrentLocationHelper
import com.pelrerio.platform.utils.TTSPlayHelper
import com.pelrerio.platform.web.WebAppInterfaceManager

import org.json.JSONObject

import timber.log.Timber

/**
 * 위치 유틸리티 관련 웹 인터페이스 커맨드
 * - 위치 서비스 확인
 * - 현재 위치 조회
 * - 위치 설정 열기
 * - TTS 오디오 재생 테스트
 */
object LocationUtilCommands {

    // Command constants
    const val IS_LOCATION_SERVICE_ENABLED = "isLocationServiceEnabled"
    /**
     * Like the constant above, each name is the key under which registerHandler installs its
     * handler, so page script must send exactly this string.
     */
    const val GET_CURRENT_LOCATION = "getCurrentLocation"
    const val OPEN_LOCATION_SETTINGS = "openLocationSettings"
    const val TEST_TTS_AUDIO = "testTTSAudio"

    /**
     * 위치 관련 명령어 핸들러 등록
     */
    fun registerHandlers(webView: WebView) {
        // 위치 서비스 활성화 상태 확인
        WebAppInterfaceManager.registerHandler(webView, IS_LOCATION_SERVICE_ENABLED) { params, callbackName ->
            Timber.tag("[WebBridge]").d("Web 요청 : isLocationServiceEnabled $params")

            try {
                val context = webView.context
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

                val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

                // Location counts as available when either the GPS or the network provider is on;
                // result -1 is sent only when both are off.
                val isEnabled = isGpsEnabled || isNetworkEnabled

                val responseData = JSONObject().apply {
                    if (isEnabled) {
                        put("result", 0)
                        put("message", "위치 서비스가 활성화되어 있습니다")
                    } else {
                        put("result", -1)
                        put("message", "위치 서비스가 비활성화되어 있습니다")
                    }
                }
                // quote wraps the serialized object as an escaped string literal, e.g.
                // {"result":0} becomes "{\"result\":0}", so it can be pasted into the call text as
                // one argument.
                val jsonString = JSONObject.quote(responseData.toString())
                // Posting runs evaluateJavascript on the WebView's UI thread, whatever thread this
                // handler was invoked on.
                webView.post {
                    webView.evaluateJavascript("$callbackName($jsonString)", null)
                }
            } catch (e: Exception) {
                // A failure while reading provider state still answers through the same callback,
                // with -1 and the exception message appended.
                Timber.tag("[WebBridge]").d("위치 서비스 상태 확인 실패: ${e.message}")
                val responseData = JSONObject().apply {
                    put("result", -1)
                    put("message", "위치 서비스 상태 확인에 실패했습니다: ${e.message}")
                }
                val jsonString = JSONObject.quote(responseData.toString())
                webView.post {
                    webView.evaluateJavascript("$callbackName($jsonString)", null)
                }
            }
            // The handler's own return value is null; the page hears back only through the posted
            // callback.
            null
        }

        // 현재 위치 조회
        WebAppInterfaceManager.registerHandler(webView, GET_CURRENT_LOCATION) { params, callbackName ->
            Timber.tag("[WebBridge]").d("Web 요청 : getCurrentLocation $params")

            val context = webView.context

            // Checks run in order: permission, then provider state, then the lookup itself; each
            // failed check answers -1 and returns early, so no lookup is started.
            try {
                // 위치 권한 확인
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                    val errorResult = JSONObject().apply {
                        put("result", -1)
                        put("message", "위치 권한이 필요합니다")
                    }
                    val jsonString = JSONObject.quote(errorResult.toString())
                    webView.post {
                        webView.evaluateJavascript("$callbackName($jsonString)", null)
                    }
                    return@registerHandler null
                }

                // 위치 서비스 활성화 확인
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

                // This is the same either-provider rule as isLocationServiceEnabled, so both
                // commands agree on when location is off.
                if (!isGpsEnabled && !isNetworkEnabled) {
                    val errorResult = JSONObject().apply {
                        put("result", -1)
                        put("message", "위치 서비스가 비활성화되어 있습니다")
                    }
                    val jsonString = JSONObject.quote(errorResult.toString())
                    webView.post {
                        webView.evaluateJavascript("$callbackName($jsonString)", null)
                    }
                    return@registerHandler null
                }

                // CurrentLocationHelper를 사용한 일회성 위치 조회
                val currentLocationHelper = CurrentLocationHelper

                // The lookup reports through its own callback; a non-null error is checked first
                // and reported even if a location is also passed.
                currentLocationHelper.getCurrentLocation(context) { location, error ->
                    if (error != null) {
                        Timber.tag("[WebBridge]").d("현재 위치 조회 실패: ${error.message}")

                        val errorResult = JSONObject().apply {
                            put("result", -1)
                            put("message", "위치 조회에 실패했습니다: ${error.message}")
                        }
                        val jsonString = JSONObject.quote(errorResult.toString())
                        webView.post {
                            webView.evaluateJavascript("$callbackName($jsonString)", null)
                        }
                    } else if (location != null) {
                        // Coordinates are in degrees, altitude in meters, and accuracy is the
                        // Location's estimated horizontal accuracy radius in meters.
                        val successResult = JSONObject().apply {
                            put("result", 0)
                            put("message", "위치 조회 성공")
                            put("latitude", location.latitude)
                            put("longitude", location.longitude)
                            put("altitude", location.altitude)
                            put("accuracy", location.accuracy)
                        }
                        val jsonString = JSONObject.quote(successResult.toString())
                        webView.post {
                            webView.evaluateJavascript("$callbackName($jsonString)", null)
                        }

                        Timber.tag("###").d("현재 위치 조회 성공: ${location.latitude}, ${location.longitude}, accuracy: ${location.accuracy}m")
                    }
                }

            } catch (e: Exception) {
                // This catches exceptions thrown inside this try block, including from the
                // permission check, the provider reads or the call that starts the lookup.
                Timber.tag("[WebBridge]").d("현재 위치 조회 실패: ${e.message}")
                e.printStackTrace()

                val errorResult = JSONObject().apply {
                    put("result", -1)
                    put("message", "위치 조회에 실패했습니다: ${e.message}")
                }
                val jsonString = JSONObject.quote(errorResult.toString())
                webView.post {
                    webView.evaluateJavascript("$callbackName($jsonString)", null)
                }
            }
            null
        }

        // 위치 설정 화면으로 이동
        WebAppInterfaceManager.registerHandler(webView, OPEN_LOCATION_SETTINGS) { params, callbackName ->
            Timber.tag("[WebBridge]").d("openLocationSettings $params")

            val context = webView.context

            // The handler always returns the fixed text "Location settings opened", even when the
            // launch fails, and it never posts a callback.
            try {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                // NEW_TASK lets startActivity work when webView.context is not an Activity
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)

                Timber.tag("[WebBridge]").d("위치 설정 화면으로 이동")
            } catch (e: Exception) {
                // A failed launch is only logged; the page receives no error.
                Timber.tag("[WebBridge]").d("위치 설정 화면 열기 실패: ${e.message}")
                e.printStackTrace()
            }
            "Location settings opened"
        }

        // TTS 오디오 재생 테스트
        WebAppInterfaceManager.registerHandler(webView, TEST_TTS_AUDIO) { params, callbackName ->
            Timber.tag("[WebBridge]").d("Web 요청 : testTTSAudio called with params: $params")

            try {
                // as? String yields null for a missing key or a non-string value, so both cases,
                // and an empty string, get the error answer below.
                val audioUrl = params["audioUrl"] as? String

                if (audioUrl.isNullOrEmpty()) {
                    val errorResult = JSONObject().apply {
                        put("result", -1)
                        put("message", "audioUrl 파라미터가 필요합니다")
                    }
                    val jsonString = JSONObject.quote(errorResult.toString())
                    webView.post {
                        webView.evaluateJavascript("$callbackName($jsonString)", null)
                    }
                    return@registerHandler null
                }

                val context = webView.context

                // TTSPlayHelper를 사용하여 오디오 재생
                val ttsPlayHelper = TTSPlayHelper.getInstance(context)
                // The success answer is sent as soon as play() returns, so result 0 means playback
                // was requested, not that the audio loaded or finished.
                ttsPlayHelper.play(audioUrl)

                // 성공 응답 전송
                val responseData = JSONObject().apply {
                    put("result", 0)
                    put("message", "TTS 오디오 재생 테스트가 시작되었습니다")
                    // The URL is echoed back so the page can match the answer to its request.
                    put("audioUrl", audioUrl)
                }
                val jsonString = JSONObject.quote(responseData.toString())
                webView.post {
                    webView.evaluateJavascript("$callbackName($jsonString)", null)
                }

            } catch (e: Exception) {
                // Exceptions from getting the helper or starting playback become a -1 answer
                // carrying the exception message.
                Timber.tag("[WebBridge]").d("testTTSAudio 오류: ${e.message}")
                val errorResult = JSONObject().apply {
                    put("result", -1)
                    put("message", "TTS 오디오 재생 테스트 실패: ${e.message}")
                }
                val jsonString = JSONObject.quote(errorResult.toString())
                webView.post {
                    webView.evaluateJavascript("$callbackName($jsonString)", null)
                }
            }
            null
        }
    }
}
