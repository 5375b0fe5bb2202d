/*
 * Bridges six named commands from a web page in a WebView to native health code: a Samsung Health
 * permission check and request, and Health Connect reads of step counts plus a check and request
 * of the step permission. registerHandlers installs all six on the given WebView. Each handler
 * yields null at once and answers later by running the page-supplied callback name with one
 * argument: the JSON reply quoted as a string literal, so the page receives text to parse rather
 * than an object. The two step reads and the Health Connect status check run in a coroutine on the
 * app-wide scope with the IO dispatcher, while the permission requests hand control to manager
 * callbacks. Replies use result 0 for success and -1 for failure, except the Health Connect
 * request's own error reply.
 */
package com.pelrerio.platform.web.interface_

import android.app.Activity
import android.webkit.WebView
import com.pelrerio.platform.PelreRioApp
import com.pelrerio.platform.activity.MainActivity
import com.pelrerio.platform.manager.HealthConnectManager
import com.pelrerio.platform.manager.SamsungHealthManager
import com.pelrerio.platform.web.WebAppInterfaceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * 헬스 관련 WebView 커맨드 핸들러
 *
 * 건강 데이터 접근과 권한 관리 기능을 담당:
 * - 삼성 헬스 권한 확인 및 요청
 * - 걸음수 조회 (오늘/기간별, 헬스 커넥트)
 * - 헬스 커넥트 걸음수 권한 관리
 */
object HealthCommands {

    // 삼성 헬스 권한 확인
    const val CHECK_HEALTH_PERMISSION = "checkHealthPermission"

    // 삼성 헬스 권한 요청
    const val REQUEST_HEALTH_PERMISSION = "requestHealthPermission"

    // 오늘 걸음수 조회 (헬스 커넥트)
    const val GET_STEP = "getStep"

    // 기간별 걸음수 조회 (헬스 커넥트)
    const val GET_STEP_BY_DAYS = "getStepByDays"

    // 헬스 커넥트 권한 상태 확인 (전용)
    const val CHECK_HEALTH_CONNECT_STEPS_PERMISSION = "checkHealthConnectStepsPermission"

    // 헬스 커넥트 권한 요청 (전용)
    const val REQUEST_HEALTH_CONNECT_STEPS_PERMISSION = "requestHealthConnectStepsPermission"

    /**
     * 헬스 관련 핸들러들을 WebView에 등록
     */
    fun registerHandlers(webView: WebView) {
        /* 삼성 헬스 권한 확인 */
        WebAppInterfaceManager.registerHandler(webView, CHECK_HEALTH_PERMISSION) { _, callbackFunction ->
            Timber.tag("[WebBridge]").d("Web 요청 : $CHECK_HEALTH_PERMISSION called")

            // The reply is whatever the manager passes back, turned to text with toString and then
            // quoted, so its shape is set by SamsungHealthManager, not here.
            SamsungHealthManager.checkPermission(webView.context) { result ->
                val escapedResult = JSONObject.quote(result.toString())
                // The manager callback may run off the main thread; posting moves
                // evaluateJavascript onto the WebView's UI thread, which WebView calls require.
                webView.post {
                    // Quoting makes the argument a JavaScript string literal: for a reply
                    // {"result":-1} the page runs cb("{\"result\":-1}") and must JSON.parse it.
                    webView.evaluateJavascript("$callbackFunction($escapedResult)", null)
                }
            }
            // Yields null right away; the answer arrives only through the callback.
            null
        }

        /* 삼성 헬스 권한 요청 */
        WebAppInterfaceManager.registerHandler(webView, REQUEST_HEALTH_PERMISSION) { params, callbackFunction ->
            Timber.tag("[WebBridge]").d("Web 요청 : $REQUEST_HEALTH_PERMISSION called")

            val context = webView.context
            // The cast succeeds only when the WebView was created with the Activity itself; a
            // wrapping context fails the cast and takes the error branch.
            val activity = context as? Activity
            if (activity != null) {
                val typeList: List<String> =
                    try {
                        // Only a list keeps its String items, so ["steps", 3] becomes ["steps"]; a
                        // missing key, a single string or any other type gives an empty list,
                        // which is still passed to requestPermission.
                        val v = params["permissions"]
                        if (v is List<*>) v.filterIsInstance<String>()
                        else emptyList()
                    } catch (e: Exception) {
                        emptyList()
                    }

                SamsungHealthManager.requestPermission(activity, typeList) { result ->
                    val escapedResult = JSONObject.quote(result.toString())
                    webView.post {
                        webView.evaluateJavascript("$callbackFunction($escapedResult)", null)
                    }
                }
            } else {
                // No Samsung request is made on this path; the page gets result -1 with a message
                // instead.
                val resultJson = JSONObject().apply {
                    put("result", -1)
                    put("message", "Activity context를 찾을 수 없습니다")
                }
                val escapedResult = JSONObject.quote(resultJson.toString())
                webView.post {
                    webView.evaluateJavascript("$callbackFunction($escapedResult)", null)
                }
            }
            null
        }

        /**
         * 오늘 걸음수 조회 - 헬스 커넥트 기반
         * 1. 헬스 커넥트 지원 여부 확인
         * 2. 헬스 커넥트 권한 확인
         * 3. 오늘 걸음수 데이터 조회
         */
        WebAppInterfaceManager.registerHandler(webView, GET_STEP) { _, callbackFunction ->
            Timber.tag("[WebBridge]").d("Web 요청 : $GET_STEP called")

            // Read on the calling thread before launching, so the coroutine works with this
            // captured context.
            val context = webView.context

            // 백그라운드에서 헬스 커넥트 데이터 조회
            PelreRioApp.appScope.launch(Dispatchers.IO) {
                // The checks run in order and each failure replies and returns, so permission is
                // only checked where Health Connect is available, and the read only happens once
                // permission is held.
                try {
                    // 1. 헬스 커넥트 지원 여부 확인
                    if (!HealthConnectManager.isAvailable(context)) {
                        val resultJson = JSONObject().apply {
                            put("result", -1)
                            put("steps", 0)
                            put("message", "헬스 커넥트를 사용할 수 없습니다")
                            put("error", "헬스 커넥트 앱을 설치해주세요")
                        }
                        val escapedResult = JSONObject.quote(resultJson.toString())
                        webView.post {
                            webView.evaluateJavascript("$callbackFunction($escapedResult)", null)
                        }
                        // Leaves the coroutine so no second reply is sent for this request.
                        return@launch
                    }

                    // 2. 권한 확인
                    if (!HealthConnectManager.hasStepsPermission(context)) {
                        val resultJson = JSONObject().apply {
                            put("result", -1)
                            put("steps", 0)
                            put("message", "헬스 커넥트 걸음수 권한이 필요합니다")
                            put("error", "헬스 커넥트에서 걸음수 권한을 허용해주세요")
                        }
                        val escapedResult = JSONObject.quote(resultJson.toString())
                        webView.post {
                            webView.evaluateJavascript("$callbackFunction($escapedResult)", null)
                        }
                        return@launch
                    }

                    // 3. 헬스 커넥트에서 오늘 걸음수 조회
                    val rawSteps: Int? = HealthConnectManager.getTodaySteps(context)

                    // Null means the manager could not provide data; a count of zero is not null
                    // and still counts as success.
                    if (rawSteps != null) {
                        // 성공: 원본 데이터 반환

                        val resultJson = JSONObject().apply {
                            put("result", 0)
                            put("steps", rawSteps)
                            put("source", "health_connect")
                            put("message", "오늘 걸음 수 조회 성공")
                            // On success error is an empty string, so the reply keeps the same
                            // keys as the failure replies.
                            put("error", "")
                        }
                        val escapedResult = JSONObject.quote(resultJson.toString())
                        webView.post {
                            webView.evaluateJavascript("$callbackFunction($escapedResult)", null)
                        }
                    } else {
                        // 데이터 없음 또는 조회 실패
                        val resultJson = JSONObject().apply {
                            put("result", -1)
                            put("steps", 0)
                            put("message", "걸음수 조회에 실패했습니다")
                            put("error", "헬스 커넥트에서 데이터를 가져올 수 없습니다")
                        }
                        val escapedResult = JSONObject.quote(resultJson.toString())
                        webView.post {
                            webView.evaluateJavascript("$callbackFunction($escapedResult)", null)
                        }
                    }
                } catch (e: Exception) {
                    // 예외 발생 시 에러 응답
                    Timber.tag("[WebBridge]").d("Error in $GET_STEP: ${e.message}")
                    e.printStackTrace()

                    // Any exception from the manager calls ends here; error carries the exception
                    // message, or a fixed text when it has none, and steps is 0.
                    val resultJson = JSONObject().apply {
                        put("result", -1)
                        put("steps", 0)
                        put("message", "걸음수 조회에 실패했습니다")
                        put("error", e.message ?: "알 수 없는 오류가 발생했습니다")
                    }
                    val escapedResult = JSONObject.quote(resultJson.toString())
                    webView.post {
                        webView.evaluateJavascript("$callbackFunction($escapedResult)", null)
                    }
                }
            }
            // Returns as soon as the coroutine is launched; the reply follows when the query ends.
            null
        }

        /**
         * 기간별 걸음수 조회 - 헬스 커넥트 기반
         * 1. 입력 파라미터 검증
         * 2. 날짜 형식 검증 (yyyy-MM-dd)
         * 3. 헬스 커넥트 지원 여부 및 권한 확인
         * 4. 지정 기간의 걸음수 데이터 조회
         * 5. 날짜별 걸음수 데이터 반환
         */
        WebAppInterfaceManager.registerHandler(webView, GET_STEP_BY_DAYS) { params, callbackFunction ->
            Timber.tag("[WebBridge]").d("Web 요청 : $GET_STEP_BY_DAYS called")
            // Logs the whole params map, including both date strings.
            Timber.tag("[WebBridge]").d("getStepByDays params: $params")

            val context = webView.context
            // A non-string value, such as a number, becomes null through the safe cast and fails
            // the check below.
            val startDate = params["startDate"] as? String
            val endDate = params["endDate"] as? String

            // 1. 입력 파라미터 검증
            if (startDate.isNullOrEmpty() || endDate.isNullOrEmpty()) {
                val resultJson = JSONObject().apply {
                    put("result", -1)
                    put("message", "시작날짜(startDate)와 종료날짜(endDate) 파라미터가 필요합니다")
                    put("error", "Missing startDate or endDate parameter")
                }
                val escapedResult = JSONObject.quote(resultJson.toString())
                webView.post {
                    webView.evaluateJavascript("$callbackFunction($escapedResult)", null)
                }
                // Returns from the handler lambda itself, before any coroutine starts, so
                // validation errors reply without touching Health Connect.
                return@registerHandler null
            }

            // 2. 날짜 형식 검증 (yyyy-MM-dd)
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            // The zone applies only to this parse; the parsed results are discarded and the
            // original strings go to getDailySteps.
            dateFormatter.timeZone = TimeZone.getTimeZone("Asia/Seoul")

            // 날짜 형식 유효성 검사
            try {
                // SimpleDateFormat parses leniently by default and ignores trailing text, so this
                // step only rejects strings that do not begin with a parsable year-month-day.
                dateFormatter.parse(startDate)
                dateFormatter.parse(endDate)
            } catch (e: Exception) {
                val resultJson = JSONObject().apply {
                    put("result", -1)
                    put("message", "날짜 형식이 올바르지 않습니다. yyyy-MM-dd 형식으로 입력해주세요")
                    put("error", "Invalid date format")
                }
                val escapedResult = JSONObject.quote(resultJson.toString())
                webView.post {
                    webView.evaluateJavascript("$callbackFunction($escapedResult)", null)
                }
                return@registerHandler null
            }

            // 3. 백그라운드에서 헬스 커넥트 데이터 조회
            PelreRioApp.appScope.launch(Dispatchers.IO) {
                // Same order as getStep (availability, then permission, then the read), each
                // failure replying once and returning; unlike getStep, these replies carry no
                // steps field.
                try {
                    Timber.tag("[WebBridge]").d("Querying step data from $startDate to $endDate")

                    // 4. 헬스 커넥트 지원 여부 확인
                    if (!HealthConnectManager.isAvailable(context)) {
                        val resultJson = JSONObject().apply {
                            put("result", -1)
                            put("message", "헬스 커넥트를 사용할 수 없습니다")
                            put("error", "헬스 커넥트 앱을 설치해주세요")
                        }
                        val escapedResult = JSONObject.quote(resultJson.toString())
                        webView.post {
                            webView.evaluateJavascript("$callbackFunction($escapedResult)", null)
                        }
                        return@launch
                    }

                    // 5. 권한 확인
                    if (!HealthConnectManager.hasStepsPermission(context)) {
                        val resultJson = JSONObject().apply {
                            put("result", -1)
                            put("message", "헬스 커넥트 걸음수 권한이 필요합니다")
                            put("error", "헬스 커넥트에서 걸음수 권한을 허용해주세요")
                        }
                        val escapedResult = JSONObject.quote(resultJson.toString())
                        webView.post {
                            webView.evaluateJavascript("$callbackFunction($escapedResult)", null)
                        }
                        return@launch
                    }

                    // 6. 헬스 커넥트에서 기간별 걸음수 조회
                    val rawDailySteps = HealthConnectManager.getDailySteps(context, startDate, endDate)

                    // Null means the read failed; an empty result still succeeds, with an empty
                    // data array.
                    if (rawDailySteps != null) {
                        // 7. JSON 배열로 변환 (원본 데이터 그대로)
                        val safeJsonArray = JSONArray()

                        // Each entry becomes an object with date and steps, in the iteration order
                        // of the manager's result and copied without change; an entry with 4210
                        // steps gives "steps":4210 beside its date string.
                        for ((date, rawSteps) in rawDailySteps) {

                            val dayJson = JSONObject().apply {
                                put("date", date)
                                put("steps", rawSteps)
                            }
                            safeJsonArray.put(dayJson)
                        }

                        // 성공 응답
                        val resultJson = JSONObject().apply {
                            put("result", 0)
                            put("source", "health_connect")
                            put("message", "기간별 걸음 수 조회 성공")
                            put("data", safeJsonArray)
                        }

                        // Logs only the entry count, not the step values.
                        Timber.tag("[WebBridge]").d("Health Connect 응답: ${rawDailySteps.size}일 데이터")

                        val escapedResult = JSONObject.quote(resultJson.toString())
                        webView.post {
                            webView.evaluateJavascript("$callbackFunction($escapedResult)", null)
                        }
                    } else {
                        // 데이터 조회 실패
                        val resultJson = JSONObject().apply {
                            put("result", -1)
                            put("message", "기간별 걸음 수 조회에 실패했습니다")
                            put("error", "헬스 커넥트에서 데이터를 가져올 수 없습니다")
                        }
                        val escapedResult = JSONObject.quote(resultJson.toString())
                        webView.post {
                            webView.evaluateJavascript("$callbackFunction($escapedResult)", null)
                        }
                    }

                } catch (e: Exception) {
                    // 예외 발생 시 에러 응답
                    Timber.tag("[WebBridge]").d("Error in $GET_STEP_BY_DAYS: ${e.message}")
                    e.printStackTrace()

                    // As in getStep, a null exception message is replaced by a fixed text.
                    val resultJson = JSONObject().apply {
                        put("result", -1)
                        put("message", "기간별 걸음 수 조회에 실패했습니다")
                        put("error", e.message ?: "알 수 없는 오류가 발생했습니다")
                    }
                    val escapedResult = JSONObject.quote(resultJson.toString())
                    webView.post {
                        webView.evaluateJavascript("$callbackFunction($escapedResult)", null)
                    }
                }
            }
            null
        }

        /**
         * 헬스 커넥트 지원 여부 및 권한 상태 확인
         * 1. 헬스 커넥트 사용 가능 여부 확인
         * 2. 걸음수 권한 부여 상태 확인
         * 3. SDK 상태 함께 반환
         */
        WebAppInterfaceManager.registerHandler(webView, CHECK_HEALTH_CONNECT_STEPS_PERMISSION) { _, callbackId ->
            Timber.tag("[WebBridge]").d("Web 요청 : $CHECK_HEALTH_CONNECT_STEPS_PERMISSION called")

            val context = webView.context

            PelreRioApp.appScope.launch(Dispatchers.IO) {
                try {
                    val isAvailable = HealthConnectManager.isAvailable(context)
                    // Permission is queried only when Health Connect is available; otherwise it is
                    // reported as false without calling the manager.
                    val hasPermission = if (isAvailable) {
                        HealthConnectManager.hasStepsPermission(context)
                    } else {
                        false
                    }

                    val resultJson = JSONObject().apply {
                        // result 0 means the check completed, not that access is granted; the page
                        // must read isAvailable and hasStepsPermission.
                        put("result", 0)
                        put("isAvailable", isAvailable)
                        put("hasStepsPermission", hasPermission)
                        // getSdkStatus runs inside the try, so its failure also leads to the error
                        // reply, which has no sdkStatus key.
                        put("sdkStatus", HealthConnectManager.getSdkStatus(context))
                    }

                    val escapedResult = JSONObject.quote(resultJson.toString())
                    webView.post {
                        webView.evaluateJavascript("$callbackId($escapedResult)", null)
                    }
                } catch (e: Exception) {
                    Timber.tag("[WebBridge]").d("Error in $CHECK_HEALTH_CONNECT_STEPS_PERMISSION: ${e.message}")

                    val resultJson = JSONObject().apply {
                        put("result", -1)
                        put("isAvailable", false)
                        put("hasStepsPermission", false)
                        // org.json drops a key whose value is null, so when the exception has no
                        // message the reply has no error field.
                        put("error", e.message)
                    }

                    val escapedResult = JSONObject.quote(resultJson.toString())
                    webView.post {
                        webView.evaluateJavascript("$callbackId($escapedResult)", null)
                    }
                }
            }
            null
        }

        /**
         * 헬스 커넥트 걸음수 권한 요청 - 사용자에게 권한 부여 요청
         * 1. Activity context 확인
         * 2. 헬스 커넥트 권한 요청 화면 표시
         * 3. 사용자 응답에 따른 결과 반환
         */
        WebAppInterfaceManager.registerHandler(webView, REQUEST_HEALTH_CONNECT_STEPS_PERMISSION) { _, callbackId ->
            Timber.tag("[WebBridge]").d("Web 요청 : $REQUEST_HEALTH_CONNECT_STEPS_PERMISSION called")

            val context = webView.context
            // Requires MainActivity, not just any Activity as the Samsung request does; any other
            // context gets the error reply.
            val activity = context as? MainActivity

            if (activity != null) {
                // 권한 요청 시작 - 헬스 커넥트 전용 요청자 실행
                HealthConnectManager.requestStepsPermission(activity) { result ->
                    val escapedResult = JSONObject.quote(result.toString())
                    webView.post {
                        webView.evaluateJavascript("$callbackId($escapedResult)", null)
                    }
                }
            } else {
                // MainActivity를 찾을 수 없는 경우 에러 응답
                val resultJson = JSONObject().apply {
                    // This failure reply uses resultCode and status keys instead of result, so the
                    // page must handle a different shape here.
                    put("resultCode", -1)
                    put("status", "error")
                    put("message", "Activity context를 찾을 수 없습니다")
                }

                val escapedResult = JSONObject.quote(resultJson.toString())
                webView.post {
                    webView.evaluateJavascript("$callbackId($escapedResult)", null)
                }
            }
            // Returns before the user answers; the reply comes only when the manager invokes the
            // callback.
            null
        }
    }


}
