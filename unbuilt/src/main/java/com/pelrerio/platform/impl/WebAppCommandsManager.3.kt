package com.pelrerio.platform.impl

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.webkit.WebView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.pelrerio.platform.MainActivity
import com.pelrerio.platform.database.StepDataDBHelper
import com.pelrerio.platform.service.StepCounterManager
import com.samsung.android.sdk.health.data.permission.Permission
import com.dortalor.basic2.lib.WebAppInterfaceManager
import com.dortalor.basic2.utils.Debug
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Web App Interface 명령어들을 관리하는 매니저
 * Android 기본 기능들을 JavaScript에서 호출할 수 있도록 구현
 */
object WebAppCommandsManager {
	
	private var activityRecognitionPermissionCallback: ((JSONObject) -> Unit)? = null
	private var googleSignInCallback: ((JSONObject) -> Unit)? = null
	private var healthPermissionCallback: ((JSONObject) -> Unit)? = null
	private var stepCounterManager: StepCounterManager? = null

	/**
	 * Google Sign-In 결과 처리
	 */
	fun handleGoogleSignInResult(data: Intent?) {
		try {
			val task = GoogleSignIn.getSignedInAccountFromIntent(data)
			val account = task.getResult(ApiException::class.java)
			
			Log.v("TEST", "Google Sign-In successful: ${account.email}")
			Debug.printLog("###", "Google Sign-In successful: ${account.email}")
			
			// 성공 결과를 JavaScript로 전달
			val resultJson = JSONObject()
			resultJson.put("result", 0)
			
			// 사용자 정보 추출
			val dataJson = JSONObject()
			// Each missing account field becomes an empty string, so the JSON always carries all
			// seven keys and JavaScript never sees null for them.
			dataJson.put("id", account.id ?: "")
			dataJson.put("email", account.email ?: "")
			dataJson.put("displayName", account.displayName ?: "")
			dataJson.put("givenName", account.givenName ?: "")
			dataJson.put("familyName", account.familyName ?: "")
			dataJson.put("photoUrl", account.photoUrl?.toString() ?: "")
			dataJson.put("idToken", account.idToken ?: "")
			
			resultJson.put("data", dataJson)
			
			googleSignInCallback?.invoke(resultJson)
			
		} catch (e: ApiException) {
			Log.e("TEST", "Google Sign-In failed: ${e.statusCode}")
			Debug.printLog("###", "Google Sign-In failed: ${e.statusCode} - ${e.message}")
			
			// 실패 결과를 JavaScript로 전달
			val errorJson = JSONObject()
			// Failure uses result -1 with message, statusCode and error; success uses result 0
			// with a data object, so callers branch on result before reading either.
			errorJson.put("result", -1)
			errorJson.put("message", "Google Sign-In failed: ${GoogleSignInStatusCodes.getStatusCodeString(e.statusCode)}")
			errorJson.put("statusCode", e.statusCode)
			errorJson.put("error", e.message ?: "Unknown error")
			
			googleSignInCallback?.invoke(errorJson)
			
		} catch (e: Exception) {
			Log.e("TEST", "Unexpected error in Google Sign-In: ${e.message}")
			Debug.printLog("###", "Unexpected error in Google Sign-In: ${e.message}")
			
			val errorJson = JSONObject()
			errorJson.put("result", -1)
			errorJson.put("message", "Unexpected error: ${e.message}")
			errorJson.put("error", e.message ?: "Unknown error")
			
			googleSignInCallback?.invoke(errorJson)
		} finally {
			// Clearing in finally makes each stored callback fire at most once, on success, on an
			// API error or on any other exception alike; a later result with no new callback set
			// is dropped silently.
			googleSignInCallback = null
		}
	}

	/**
	 * Web Client ID 가져오기
	 */
	fun getWebClientId(): String {
		return "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
	}

	private fun isNaverAppInstalled(context: Context): Boolean {
		return try {
			val packageManager = context.packageManager
			val naverPackages = listOf("com.nhn.android.search", "com.naver.vapp")
			
			// true if either package is installed; NameNotFoundException only marks that one
			// package absent and does not stop the check of the next.
			naverPackages.any { packageName ->
				try {
					packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
					true
				} catch (e: PackageManager.NameNotFoundException) {
					false
				}
			}
		} catch (e: Exception) {
			Debug.printLog("###", "Error checking Naver app installation: ${e.message}")
			false
		}
	}

	/**
	 * 모든 핸들러 정리
	 */
	fun clearHandlers(webView: WebView) {
		// Posted to the WebView's thread because WebView methods must run on the thread that owns
		// it, while callers may be on any thread.
		webView.post {
			WebAppInterfaceManager.clear(webView)
		}
	}

	/**
	 * 걸음수 센서 해제
	 */
	fun unregisterStepSensor() {
		// 포그라운드 서비스로 대체되었으므로 별도 해제 로직 불필요
		Debug.printLog("###", "포그라운드 서비스로 대체되어 더 이상 필요하지 않음")
	}

	/**
	 * 특정 날짜의 걸음수 가져오기
	 */
	private fun getDailyStepsForDate(context: Context, date: Date): Int {
		return try {
			val today = Calendar.getInstance().time
			val todayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
			val targetDateString = todayFormat.format(date)
			val todayString = todayFormat.format(today)
			
			// Dates are compared as yyyy-MM-dd strings in the default time zone, so any time on
			// the current calendar day counts as today, e.g. 23:59 and 00:01 on the same date both
			// take the live count.
			if (targetDateString == todayString) {
				// StepCounterManager를 통해 현재 걸음수 반환
				val currentSteps = stepCounterManager?.getTodaySteps() ?: StepCounterManager.getInstance(context).getTodaySteps()
				Debug.printLog("###", "Returning current step count for today: $currentSteps")
				currentSteps
			} else {
				// 다른 날짜의 경우 DB에서 기존 데이터 조회
				val dateString = todayFormat.format(date)
				val dbHelper = StepDataDBHelper.getInstance(context)
				val dbSteps = dbHelper.getStepsByDate(dateString)
				Debug.printLog("###", "Historical data for $dateString: $dbSteps")
				dbSteps
			}
		} catch (e: Exception) {
			Debug.printLog("###", "Error getting daily steps: ${e.message}")
			e.printStackTrace()
			// Any failure, including a database error, is reported as 0 steps, so a 0 result does
			// not tell an error apart from a day with no steps.
			0
		}
	}

	/**
	 * Samsung Health 관련 메서드들
	 */

	/**
	 * Samsung Health 사용 가능 여부 확인
	 */
	private fun isSamsungHealthAvailable(context: Context): Boolean {
		return try {
			// Samsung Health 앱 설치 여부 확인
			context.packageManager.getPackageInfo("com.sec.android.app.shealth", PackageManager.GET_ACTIVITIES)
			true // 앱이 설치되어 있다면 사용 가능
		} catch (e: PackageManager.NameNotFoundException) {
			Debug.printLog("###", "Samsung Health app not installed")
			false
		} catch (e: Exception) {
			Debug.printLog("###", "Error checking Samsung Health availability: ${e.message}")
			false
		}
	}

	/**
	 * Samsung Health 권한 요청
	 */
	private fun requestSamsungHealthPermission(activity: MainActivity, permSet: Set<Permission>) {
		// GlobalScope ties the request to no lifecycle, so it keeps running after the activity is
		// finished.
		GlobalScope.launch(Dispatchers.IO) {
			runSamsungHealthPermissionRequest(activity, permSet)
		}
	}

	/**
	 * Samsung Health 권한 결과 처리
	 */
	fun handleHealthPermissionResult(isSuccess: Boolean, message: String) {
		Debug.printLog("###", "Health permission result: $isSuccess - $message")
		
		val jsonResult = JSONObject()
		if (isSuccess) {
			jsonResult.put("result", 0)
			jsonResult.put("message", "Samsung Health 운동 권한 요청 성공")
		} else {
			jsonResult.put("result", -1)
			// A blank message is replaced by the user-denied text, so the failure message is never
			// empty.
			jsonResult.put("message", "Samsung Health 운동 권한 요청 실패: ${message.ifBlank { "사용자가 권한을 거부했습니다" }}")
		}
		
		healthPermissionCallback?.invoke(jsonResult)
		// Cleared after invoking so a repeated result cannot reach an old caller.
		healthPermissionCallback = null
	}

	/**
	 * ACTIVITY_RECOGNITION 권한 결과 처리
	 */
	fun handleActivityRecognitionPermissionResult(isGranted: Boolean) {
		Debug.printLog("###", "ACTIVITY_RECOGNITION permission result: $isGranted")
		
		val jsonResult = JSONObject()
		
		if (isGranted) {
			jsonResult.put("resultCode", 0)
			jsonResult.put("status", "granted")
			jsonResult.put("message", "success")
		} else {
			// resultCode is 0 for both grant and denial, so callers must read status ("granted" or
			// "denied") to learn the outcome.
			jsonResult.put("resultCode", 0)
			jsonResult.put("status", "denied")
			jsonResult.put("message", "fail")
		}
		
		activityRecognitionPermissionCallback?.invoke(jsonResult)
		// Cleared after invoking so each request gets exactly one answer.
		activityRecognitionPermissionCallback = null
	}

	/**
	 * Samsung Health 권한 요청 (사용할 수 없는 경우에만 실패 결과 전달)
	 */
	private fun requestSamsungHealthPermission(context: Context, readTypes: List<String>, completion: (JSONObject) -> Unit) {
		Debug.printLog("###", "Samsung Health 권한 요청 시작")
		Debug.printLog("###", "요청된 읽기 타입: $readTypes")
		
		// completion is called only when the app is missing; when it is installed this method
		// returns without calling completion.
		if (!isSamsungHealthAvailable(context)) {
			val errorResult = JSONObject()
			errorResult.put("result", -1)
			errorResult.put("message", "Samsung Health를 사용할 수 없습니다")
			completion(errorResult)
		}
	}

	/**
	 * 위치 데이터 업로드
	 */
	private suspend fun uploadAllExerciseLocationData(context: Context) {
		Debug.printLog("###", "🔍 모든 운동 데이터 업로드 시작")
		// Loading runs on IO; uploads then go one after another in list order.
		val exerciseNos = withContext(Dispatchers.IO) {
			loadExerciseNumbers(context)
		}
		if (exerciseNos.isEmpty()) {
			Debug.printLog("###", "⚠️ 업로드할 운동 데이터가 없습니다")
			return
		}
		Debug.printLog("###", "🔍 발견된 유니크한 exerciseNo 개수: ${exerciseNos.size}")
		Debug.printLog("###", "🔍 exerciseNo 목록: $exerciseNos")
		exerciseNos.forEachIndexed { index, exerciseNo ->
			Debug.printLog("###", "📤 [${index + 1}/${exerciseNos.size}] exerciseNo '$exerciseNo' 업로드 시작")
			// Each upload is wrapped separately so one failing exerciseNo does not stop the
			// remaining ones.
			try {
				uploadLocationDataForExercise(context, exerciseNo)
				Debug.printLog("###", "✅ [${index + 1}/${exerciseNos.size}] exerciseNo '$exerciseNo' 업로드 완료")
			} catch (e: Exception) {
				Debug.printLog("###", "❌ [${index + 1}/${exerciseNos.size}] exerciseNo '$exerciseNo' 업로드 실패: ${e.message}")
				e.printStackTrace()
			}
		}
		Debug.printLog("###", "✅ 모든 exerciseNo 업로드 과정 완료")
	}

}
