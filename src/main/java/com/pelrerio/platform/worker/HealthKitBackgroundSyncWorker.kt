/*
 * Reads exercise sessions from the Samsung Health data store, builds a JSON workout record for
 * each one, zips the batch and uploads it to a presigned URL fetched from the server. Each record
 * carries GPS route points, a step count and derived speed, pace and altitude figures. The
 * companion object schedules, triggers or cancels runs through WorkManager, and doWork drives the
 * steps in order: permission check, refresh-token check, anchor fetch, then data sync. The
 * permission check also opens the store into healthDataStore, so every later read depends on it
 * running first. The anchor from the server is a data point uid: the read window starts one second
 * after that session's end time, or at midnight today when there is no usable anchor.
 */
package com.pelrerio.platform.worker

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.pelrerio.platform.manager.MemberManager
import com.pelrerio.platform.network.RetrofitClient
import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.platform.utils.PreferenceUtils
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.HealthDataStore
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.data.entries.ExerciseLocation
import com.samsung.android.sdk.health.data.data.entries.ExerciseSession
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataTypes
import com.samsung.android.sdk.health.data.request.IdFilter
import com.samsung.android.sdk.health.data.request.LocalTimeFilter
import com.samsung.android.sdk.health.data.request.LocalTimeGroup
import com.samsung.android.sdk.health.data.request.LocalTimeGroupUnit
import com.samsung.android.sdk.health.data.request.Ordering
import io.sentry.android.core.SentryLogcatAdapter
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * HealthKit 백그라운드 동기화 Worker
 * Samsung Health 권한과 refreshToken이 있는 경우에만 자동으로 운동 데이터를 동기화
 */
class HealthKitBackgroundSyncWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * Assigned only in checkHealthPermissions. Reading it before that call throws
     * UninitializedPropertyAccessException, which is why doWork checks permissions before any
     * read.
     */
    private lateinit var healthDataStore: HealthDataStore
    private val gson = Gson()
    
    // RetrofitClient의 OkHttpClient 사용
    private val httpClient: OkHttpClient
        get() = RetrofitClient.okHttpClient

    /**
     * Entry points for other code to control this worker. They build WorkManager requests and
     * never run the sync themselves.
     */
    companion object {
        /**
         * 백그라운드 작업 스케줄링
         */
        fun schedulePeriodicWork(context: Context) {
            // Runs start only while a network connection is available, because every run ends in
            // HTTP calls for the anchor, the presigned URL and the upload.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Fifteen minutes is WorkManager's minimum interval for periodic work, so this
            // schedules runs as often as the library allows.
            val workRequest = PeriodicWorkRequestBuilder<HealthKitBackgroundSyncWorker>(
                15, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .build()

            // Uses a unique name with KEEP, so calling this again while a schedule exists leaves
            // that schedule and its timing in place instead of replacing it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "HealthKitBackgroundSync",
                ExistingPeriodicWorkPolicy.KEEP,
                workRequest
            )
            
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "HealthKit 백그라운드 동기화 작업이 스케줄링되었습니다 (15분 주기)")
        }

        /**
         * 즉시 동기화 실행
         */
        fun runImmediateSync(context: Context) {
            // Uses the same network constraint as the periodic request, so an immediate run also
            // waits for connectivity.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // This request has no unique name. Each call enqueues another run that can overlap a
            // periodic run, and cancelWork does not cancel it.
            val workRequest = androidx.work.OneTimeWorkRequestBuilder<HealthKitBackgroundSyncWorker>()
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context).enqueue(workRequest)
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "HealthKit 즉시 동기화 작업이 실행됩니다")
        }

        /**
         * 백그라운드 작업 취소
         */
        fun cancelWork(context: Context) {
            // Cancels only the periodic work registered under the unique name. One-time requests
            // from runImmediateSync are not tied to that name.
            WorkManager.getInstance(context).cancelUniqueWork("HealthKitBackgroundSync")
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "HealthKit 백그라운드 동기화 작업이 취소되었습니다")
        }
    }

    /**
     * Both early exits, for missing permission and for a missing refresh token, return success, so
     * those cases are not reported as failed runs. Failure is returned only when syncHealthKitData
     * reports false or an exception escapes the steps.
     */
    override suspend fun doWork(): Result {
        return try {
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "HealthKit 백그라운드 동기화 시작")
            
            // 1. Samsung Health 권한 확인
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "1단계: Samsung Health 권한 확인 중...")
            // Must run before any other step, because it assigns healthDataStore, which
            // syncHealthKitData and its helpers read.
            val hasPermissions = checkHealthPermissions()
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "1단계 완료: 권한 상태 = $hasPermissions")
            
            if (!hasPermissions) {
                SentryLogcatAdapter.w("[HTK]HealthKitBackgroundSyncWorker", "Samsung Health 권한 없음 - 동기화 중단")
                return Result.success()
            }

            // 2. refreshToken 확인
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "2단계: refreshToken 확인 중...")
            // The token is only checked for presence here. Its value is not passed to any request
            // made in this class.
            val refreshToken = PreferenceUtils.getWebKeyValue(applicationContext, "refreshToken")
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "2단계 완료: refreshToken = ${if (refreshToken.isNullOrEmpty()) "없음" else "있음"}")
            if (refreshToken.isNullOrEmpty()) {
                SentryLogcatAdapter.w("[HTK]HealthKitBackgroundSyncWorker", "refreshToken 없음 - 동기화 중단")
                return Result.success()
            }

            // 3. 자동 인증 인터셉터 활성화 상태로 진행
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "3단계: 자동 인증 인터셉터 활성화 상태로 진행...")

            // 4. anchor 값 조회
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "4단계: anchor 값 조회 중...")
            // A null result is not an error: failed calls, error codes, empty bodies and bodies
            // without an anchor all produce null, which makes the sync start at midnight today.
            val anchorValue = fetchAnchorValue()
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "4단계 완료: Anchor = ${if (anchorValue != null) "있음($anchorValue)" else "없음"}")

            // 5. Samsung Health 데이터 동기화
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "5단계: Samsung Health 데이터 동기화 시작...")
            // Returns true both when there is nothing to send and when the upload succeeds, so
            // only a real read, compression or upload failure turns this run into a failure.
            val syncSuccess = syncHealthKitData(anchorValue)
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "5단계 완료: 동기화 결과 = $syncSuccess")

            if (syncSuccess) {
                Log.d("[HTK]HealthKitBackgroundSyncWorker", "✅ HealthKit 백그라운드 동기화 성공")
                Result.success()
            } else {
                SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "❌ HealthKit 백그라운드 동기화 실패")
                Result.failure()
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "❌ HealthKit 백그라운드 동기화 중 오류 발생: ${e.message}", e)
            Result.failure()
        }
    }

    /**
     * Samsung Health 권한 확인
     */
    private suspend fun checkHealthPermissions(): Boolean {
        // Any exception from opening the store or querying permissions is treated as having no
        // permission, so doWork ends quietly with success.
        return try {
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "Samsung Health 스토어 연결 시도...")
            healthDataStore = HealthDataService.getStore(applicationContext)
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "Samsung Health 스토어 연결 성공")

            Log.d("[HTK]HealthKitBackgroundSyncWorker", "운동 데이터 및 위치 데이터 권한 확인 중...")
            // Both exercise and exercise-location read access are required. Routes come from the
            // location data, and the sync is skipped entirely when either permission is missing.
            val exercisePermission = Permission.of(DataTypes.EXERCISE, AccessType.READ)
            val locationPermission = Permission.of(DataTypes.EXERCISE_LOCATION, AccessType.READ)
            val permissions = setOf(
                exercisePermission,
                locationPermission
            )

            Log.d("[HTK]HealthKitBackgroundSyncWorker", "권한 조회 API 호출...")
            // Returns the subset of the requested permissions that the user has granted.
            // Membership is tested per permission below rather than relying on the count.
            val grantedPermissions = healthDataStore.getGrantedPermissions(permissions)
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "권한 조회 완료: 전체 ${permissions.size}개 중 ${grantedPermissions.size}개 승인")

            val exerciseGranted = grantedPermissions.contains(exercisePermission)
            val locationGranted = grantedPermissions.contains(locationPermission)
            
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "Samsung Health 운동 데이터 권한: ${if (exerciseGranted) "✅ 있음" else "❌ 없음"}")
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "Samsung Health 운동 위치 데이터 권한: ${if (locationGranted) "✅ 있음" else "❌ 없음"}")
            
            // Example: exercise granted but location denied gives false, and doWork stops the run.
            val hasAllPermissions = exerciseGranted && locationGranted
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "전체 권한 상태: ${if (hasAllPermissions) "✅ 모든 권한 있음" else "❌ 일부 권한 없음"}")

            hasAllPermissions

        } catch (e: Exception) {
            SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "❌ Samsung Health 권한 확인 중 오류: ${e.message}", e)
            false
        }
    }

    /**
     * anchor 값 조회 (suspendCoroutine 사용)
     */
    private suspend fun fetchAnchorValue(): String? = suspendCoroutine { continuation ->
        Log.d("[HTK]HealthKitBackgroundSyncWorker", "Anchor 값 조회 시작...")
        
        // The host comes from ServerConfig.apiHost, with the literal passed as its argument. The
        // request is a plain GET with no body.
        val request = Request.Builder()
            .url(ServerConfig.apiHost("https://api.workout-sync.example") + "/api/exercise/anchor")
            .get()
            .build()

        Log.d("[HTK]HealthKitBackgroundSyncWorker", "Anchor API 호출: ${request.url}")

        // The OkHttp callback runs on a background thread. Every branch below resumes the
        // continuation exactly once, which is what releases the suspended doWork.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "Anchor API 호출 실패: ${e.message}")
                continuation.resume(null)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    if (response.isSuccessful) {
                        // string() consumes the body, so it is read once here and reused for both
                        // the log line and the parse.
                        val responseBody = response.body?.string()
                        Log.d("[HTK]HealthKitBackgroundSyncWorker", "Anchor API 성공 응답: $responseBody")
                        
                        if (!responseBody.isNullOrEmpty()) {
                            // JSONObject로 파싱하여 data 필드에서 anchor 값 추출
                            val jsonObject = JSONObject(responseBody)
                            // Accepts two response shapes: the anchor nested under "data", or at
                            // the top level. If "data" exists but is not an object, getJSONObject
                            // throws and the catch below resumes with null.
                            val anchorValue = when {
                                jsonObject.has("data") -> {
                                    val dataObj = jsonObject.getJSONObject("data")
                                    dataObj.optString("anchor", null)
                                }
                                jsonObject.has("anchor") -> jsonObject.optString("anchor", null)
                                else -> null
                            }
                            // optString with a null fallback yields null when the anchor key is
                            // absent, which doWork treats the same as having no anchor.
                            continuation.resume(anchorValue)
                        } else {
                            Log.d("[HTK]HealthKitBackgroundSyncWorker", "Anchor API 응답 본문이 비어있음")
                            continuation.resume(null)
                        }
                    } else {
                        Log.d("[HTK]HealthKitBackgroundSyncWorker", "Anchor API 오류 응답: ${response.code}")
                        continuation.resume(null)
                    }
                } catch (e: Exception) {
                    SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "Anchor 응답 처리 중 오류: ${e.message}")
                    continuation.resume(null)
                }
            }
        })
    }

    /**
     * Samsung Health 데이터 동기화
     */
    private suspend fun syncHealthKitData(anchor: String?): Boolean {
        // Any exception in the read, the processing or the upload is caught here and reported as
        // false, which makes doWork return failure.
        return try {
            // The end of the window is the current device-local time. The anchor end time below is
            // converted with the fixed Asia/Seoul zone instead.
            val endDateTime = LocalDateTime.now()
            val startDateTime: LocalDateTime

            // anchor의 종료 시간을 기반으로 조회 시작 시간 결정
            if (anchor == null) {
                // anchor가 null인 경우 오늘 날짜부터 조회
                startDateTime = endDateTime.toLocalDate().atStartOfDay()
                Log.d("[HTK]HealthKitBackgroundSyncWorker", "오늘 날짜 운동 기록 조회: $startDateTime")
            } else {
                // anchor가 데이터 포인트의 UID인 경우, 해당 UID로 운동 기록을 조회하여 종료 시간을 가져옴
                val anchorEndTime = getAnchorDateTime(anchor)
                if (anchorEndTime != null) {
                    // anchor의 종료 시간 + 1초부터 조회 (중복 방지)
                    startDateTime = anchorEndTime.plusSeconds(1)
                    Log.d("[HTK]HealthKitBackgroundSyncWorker", "Anchor 기반 운동 기록 조회 ($anchorEndTime + 1초부터): $startDateTime")
                } else {
                    // anchor 값으로 데이터를 찾을 수 없는 경우 오늘부터 조회
                    startDateTime = endDateTime.toLocalDate().atStartOfDay()
                    SentryLogcatAdapter.w("[HTK]HealthKitBackgroundSyncWorker", "Anchor ID로 데이터를 찾을 수 없음 - 오늘부터 조회: $startDateTime")
                }
            }

            // Both bounds are local date-times, and results come back in ascending time order, so
            // the workouts in the payload follow the order they happened.
            val timeFilter = LocalTimeFilter.of(startDateTime, endDateTime)
            val request = DataTypes.EXERCISE.readDataRequestBuilder
                .setLocalTimeFilter(timeFilter)
                .setOrdering(Ordering.ASC)
                .build()

            val result = healthDataStore.readData(request)

            // An empty window counts as success: nothing is uploaded and no presigned URL is
            // requested.
            if (result.dataList.isEmpty()) {
                Log.d("[HTK]HealthKitBackgroundSyncWorker", "동기화할 운동 데이터 없음")
                return true
            }

            Log.d("[HTK]HealthKitBackgroundSyncWorker", "조회된 운동 데이터: ${result.dataList.size}개")

            // 각 운동 데이터에 대해 GPS 데이터와 걸음수 처리 및 JSON 데이터 구성
            val jsonData = processWorkoutData(result.dataList, startDateTime, endDateTime)
            // 데이터 압축 및 전송
            compressAndUploadData(jsonData)
        } catch (e: Exception) {
            SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "Samsung Health 데이터 동기화 중 오류: ${e.message}")
            false
        }
    }

    /**
     * anchor 값 기반 시간 계산
     */
    private suspend fun getAnchorDateTime(anchorId: String): LocalDateTime? {
        // Any failure, including an unknown uid, returns null, and the caller then falls back to
        // reading from the start of today.
        return try {
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "Anchor ID로 운동 기록 조회: $anchorId")
            
            // anchor ID로 특정 데이터 포인트 조회
            val filter = IdFilter.fromDataUid(anchorId)
            val request = DataTypes.EXERCISE.readDataRequestBuilder
                .setIdFilter(filter)
                .build()

            val result = healthDataStore.readData(request)

            if (result.dataList.isNotEmpty()) {
                val exerciseData = result.dataList[0]
                // Exercise 필드 이름으로 값 가져오기
                val exerciseField = DataTypes.EXERCISE.allFields.find { it.name == "sessions" }
                val exerciseSessions = exerciseField?.let { exerciseData.getValue(it) as? List<*> }
                // Only the first session of the data point is used, and its end time becomes the
                // anchor time.
                val exerciseSession = exerciseSessions?.firstOrNull() as? ExerciseSession
                if (exerciseSession != null) {
                    // 운동 종료 시간을 반환
                    val endDateTime = LocalDateTime.ofInstant(exerciseSession.endTime, ZoneId.of("Asia/Seoul"))
                    Log.d("[HTK]HealthKitBackgroundSyncWorker", "Anchor 운동 기록의 종료 시간: $endDateTime")
                    return endDateTime
                }
            }

            // anchor ID로 데이터를 찾을 수 없는 경우
            SentryLogcatAdapter.w("[HTK]HealthKitBackgroundSyncWorker", "Anchor ID '$anchorId'로 운동 기록을 찾을 수 없음")
            null

        } catch (e: Exception) {
            SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "Anchor 기반 시간 조회 중 오류: ${e.message}")
            null
        }
    }

    /**
     * 운동 데이터 처리 (GPS 데이터와 걸음수 포함)
     */
    private suspend fun processWorkoutData(
        dataList: List<HealthDataPoint>,
        startDateTime: LocalDateTime,
        endDateTime: LocalDateTime
    ): JSONObject {
        // Collects one JSON object per data point that yields a session. Failed points are
        // skipped, so the list can end up shorter than dataList.
        val workoutList = mutableListOf<JSONObject>()
        val isoFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")

        // Each data point has its own try block, so one bad record is logged and dropped without
        // stopping the others or the upload.
        dataList.forEach { dataPoint ->
            try {
                // Samsung Health 필드 이름 확인을 위한 디버깅
                val allFields = DataTypes.EXERCISE.allFields
                Log.d("[HTK]HealthKitBackgroundSyncWorker", "사용 가능한 Exercise 필드들: ${allFields.map { it.name }}")
                
                // Exercise 필드로 세션 데이터 가져오기
                val exerciseField = allFields.find { it.name == "sessions" }
                // Same field lookup as getAnchorDateTime: only the first ExerciseSession in the
                // sessions list becomes a workout, and any further sessions on the point are not
                // included.
                val exerciseSessions = exerciseField?.let { dataPoint.getValue(it) as? List<*> }
                
                // 운동 세션 데이터 추출
                val exerciseSession = exerciseSessions?.firstOrNull() as? ExerciseSession
                if (exerciseSession != null) {
                    // GPS 경로 데이터 파싱 - Exercise Session에서 직접 가져오기
                    val routeData = exerciseSession.route
                    Log.d("[HTK]HealthKitBackgroundSyncWorker", "🔍 ExerciseSession.route 존재 여부: ${routeData != null}")
                    Log.d("[HTK]HealthKitBackgroundSyncWorker", "🔍 ExerciseSession.route 타입: ${routeData?.javaClass?.simpleName}")
                    
                    // 더 자세한 디버깅: route의 실제 데이터 확인
                    if (routeData != null) {
                        Log.d("[HTK]HealthKitBackgroundSyncWorker", "🔍 Route 데이터 크기: ${routeData.size}")
                        Log.d("[HTK]HealthKitBackgroundSyncWorker", "🔍 Route 데이터 내용: $routeData")
                    } else {
                        SentryLogcatAdapter.w("[HTK]HealthKitBackgroundSyncWorker", "⚠️ Route 데이터가 null입니다 - GPS 데이터 없음")
                    }
                    
                    // Returns an empty array rather than null when the route is missing, so the
                    // GPS count, altitude stats and gpsData field below always get an array.
                    val gpsData = parseRouteData(routeData, exerciseSession)
                    Log.d("[HTK]HealthKitBackgroundSyncWorker", "📍 운동 ID: ${dataPoint.uid}, GPS 포인트 개수: ${gpsData.length()}")
                    
                    if (gpsData.length() == 0) {
                        SentryLogcatAdapter.w("[HTK]HealthKitBackgroundSyncWorker", "⚠️ GPS 데이터가 비어있습니다 - 운동 타입: ${exerciseSession.exerciseType}")
                    }
                    
                    // 걸음수 데이터 파싱 (운동 시간 동안)
                    val stepCount = getStepCountForExercise(exerciseSession)
                    
                    // 운동 타입 매핑
                    val exerciseTypeString = exerciseSession.exerciseType?.toString()?.lowercase() ?: "unknown"
                    // The session's exercise type is lowercased from its toString form, and a null
                    // type becomes "unknown". That value then falls into mapExerciseType's
                    // default.
                    val workoutType = mapExerciseType(exerciseTypeString)
                    
                    // 시작 및 종료 시간 파싱
                    val startDate = exerciseSession.startTime.atZone(ZoneId.of("Asia/Seoul"))
                    // Start and end are shown in Asia/Seoul time, and the "+09:00" suffix appended
                    // below is a literal offset that matches that zone.
                    val endDate = exerciseSession.endTime.atZone(ZoneId.of("Asia/Seoul"))
                    
                    // 거리 계산 (미터 단위)
                    val totalDistance = exerciseSession.distance?.toInt() ?: 0
                    
                    // 평균 속도 계산 (km/h) - 총 거리와 총 시간으로 계산
                    val durationHours = exerciseSession.duration.seconds.toDouble() / 3600.0
                    // Speed in km/h from total distance and duration. Example: 5000 m over 1800 s
                    // gives 0.5 h and 10 km/h; zero duration gives 0.0 instead of dividing by
                    // zero.
                    val avgSpeed = if (durationHours > 0) (totalDistance / 1000.0) / durationHours else 0.0
                    
                    // 평균 페이스 계산 (min/km)
                    val avgPace = if (avgSpeed > 0) 60.0 / avgSpeed else 0.0
                    
                    Log.v("[HTK]HealthKitBackgroundSyncWorker", "$exerciseSession")
                    
                    // JSON 데이터 객체 생성 (Android 포맷에 맞게)
                    val workoutItem = JSONObject().apply {
                        // The activity type is one of the three strings mapExerciseType returns:
                        // "hiking", "running" or "cycling".
                        put("workoutActivityType", workoutType)
                        put("os", "A") // Android
                        put("duration", exerciseSession.duration.seconds) // 초 단위
                        put("totalEnergyBurned", exerciseSession.calories)
                        put("totalDistance", totalDistance) // 미터 단위
                        put("startDate", "${startDate.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)}+09:00")
                        put("endDate", "${endDate.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)}+09:00")
                        put("source", "Samsung Health")
                        put("device", "Samsung Device")
                        // uuid and anchor both hold the data point uid. A later run's
                        // getAnchorDateTime looks this same uid up when the server hands it back.
                        put("uuid", dataPoint.uid)
                        put("anchor", dataPoint.uid)
                        put("steps", stepCount)
                        put("cadence", exerciseSession.meanCadence ?: 0.0)
                        put("averagePower", exerciseSession.meanPower ?: 0.0)
                        put("avgSpeed", avgSpeed)
                        // The session's max speed is treated as metres per second and multiplied
                        // by 3.6. Example: 3 m/s becomes 10.8 km/h, and the max pace on the next
                        // lines is then 60 / 10.8, about 5.56 min/km.
                        put("maxSpeed", (exerciseSession.maxSpeed?.toDouble() ?: 0.0) * 3.6) // m/s to km/h
                        put("minSpeed", 0.0) // API에서 제공하지 않음
                        put("avgPace", avgPace)
                        val maxSpeedKmh = (exerciseSession.maxSpeed?.toDouble() ?: 0.0) * 3.6
                        put("maxPace", if (maxSpeedKmh > 0) 60.0 / maxSpeedKmh else 0.0)
                        put("minPace", null as Double?) // API에서 제공하지 않음
                        put("averageHeartRate", exerciseSession.meanHeartRate)
                        put("maxHeartRate", exerciseSession.maxHeartRate)
                        put("minHeartRate", 0.0) // API에서 제공하지 않음
                        
                        // 고도 데이터 계산
                        val altitudeData = calculateAltitudeData(gpsData)
                        // Altitude statistics come from the GPS points already built. Points with
                        // an altitude of exactly 0.0 are left out of them.
                        put("minAltitude", altitudeData["minAltitude"])
                        put("maxAltitude", altitudeData["maxAltitude"])
                        put("avgAltitude", altitudeData["avgAltitude"])
                        // The session's own altitude gain is used when present. Otherwise the gain
                        // computed from non-zero GPS altitudes is used, which can differ from the
                        // last point's cumulativeElevationGain because that count includes zero
                        // altitudes.
                        put("elevationGain", exerciseSession.altitudeGain ?: altitudeData["elevationGain"])
                        
                        // GPS 데이터
                        put("gpsData", gpsData)
                    }

                    workoutList.add(workoutItem)
                }
            } catch (e: Exception) {
                SentryLogcatAdapter.w("[HTK]HealthKitBackgroundSyncWorker", "운동 데이터 처리 중 오류: ${e.message}")
            }
        }

        // JSON 데이터 구성
        val memberNo = MemberManager.memberNo ?: ""
        Log.d("[HTK]HealthKitBackgroundSyncWorker", "memberNo 조회 완료: '$memberNo'")
        
        return JSONObject().apply {
            // result is -1 when no workout could be built, even though the payload is still
            // returned. The caller uploads it regardless.
            put("result", if (workoutList.isEmpty()) -1 else 0)
            put("message", if (workoutList.isEmpty()) "Samsung Health 운동 기록 읽기 실패" else "Samsung Health 운동 기록 읽기 성공")
            put("totalCount", workoutList.size)
            put("memberNo", memberNo)
            put("data", JSONArray(workoutList))
        }
    }

    /**
     * 데이터 압축 및 업로드 (suspendCoroutine 사용)
     */
    private suspend fun compressAndUploadData(workoutData: JSONObject): Boolean = suspendCoroutine { continuation ->
        try {
            // JSON 데이터를 문자열로 변환하고 압축
            val jsonString = workoutData.toString(2) // pretty print
            val jsonBytes = jsonString.toByteArray(Charsets.UTF_8)
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "업로드할 JSON 데이터 크기: ${jsonBytes.size} bytes")
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "📋 업로드할 JSON 데이터:")
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "=== JSON START ===")
            Log.d("[HTK]HealthKitBackgroundSyncWorker", jsonString)
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "=== JSON END ===")
            
            // ZIP 압축
            val compressedData = compressData(jsonBytes)
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "데이터 압축 완료: ${jsonBytes.size} bytes -> ${compressedData.size} bytes")

            // presigned URL 조회 후 업로드
            getPresignedUrl { presignedUrl ->
                if (presignedUrl != null) {
                    // The upload starts only after a URL arrives, and the continuation resumes
                    // with the upload's outcome. The whole chain finishes before doWork continues.
                    uploadCompressedData(compressedData, presignedUrl) { success ->
                        continuation.resume(success)
                    }
                } else {
                    SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "Presigned URL 조회 실패")
                    continuation.resume(false)
                }
            }

        } catch (e: Exception) {
            SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "데이터 압축 실패: ${e.message}")
            continuation.resume(false)
        }
    }

    /**
     * 데이터 압축
     */
    private fun compressData(data: ByteArray): ByteArray {
        // The archive holds a single entry, health_data.json, containing the UTF-8 JSON bytes.
        val byteArrayOutputStream = ByteArrayOutputStream()
        val zipOutputStream = ZipOutputStream(byteArrayOutputStream)

        val zipEntry = ZipEntry("health_data.json")
        zipOutputStream.putNextEntry(zipEntry)
        zipOutputStream.write(data)
        zipOutputStream.closeEntry()
        // Closing the zip stream writes the archive's central directory. Reading the buffer before
        // this would return an incomplete archive.
        zipOutputStream.close()

        return byteArrayOutputStream.toByteArray()
    }

    /**
     * Presigned URL 조회
     */
    private fun getPresignedUrl(callback: (String?) -> Unit) {
        // A GET to the same configured host as the anchor call. The URL it returns is used once,
        // for the PUT in uploadCompressedData.
        val request = Request.Builder()
            .url(ServerConfig.apiHost("https://api.workout-sync.example") + "/api/common/file/upload/url/H")
            .get()
            .build()

        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "Presigned URL 조회 실패: ${e.message}")
                callback(null)
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx response is passed on as null; a 2xx response carries the URL in
                // {code, result: {presignedUrl}}, as for the other uploads.
                if (response.isSuccessful) {
                    val responseBody = response.body?.string()
                    // A body that is missing or not JSON, or a result without presignedUrl, all
                    // yield null. An empty string is also turned into null, so the caller only
                    // sees a usable URL or null.
                    val presignedUrl = try {
                        JSONObject(responseBody ?: "").optJSONObject("result")?.optString("presignedUrl")
                    } catch (e: Exception) { null }
                    callback(presignedUrl?.takeIf { it.isNotEmpty() })
                } else {
                    SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "Presigned URL 오류 응답: ${response.code}")
                    callback(null)
                }
            }
        })
    }

    /**
     * 압축된 데이터 업로드
     */
    private fun uploadCompressedData(data: ByteArray, presignedUrl: String, callback: (Boolean) -> Unit) {
        // PUTs the raw zip bytes with content type application/zip straight to the presigned URL.
        // Any 2xx response counts as success.
        val request = Request.Builder()
            .url(presignedUrl)
            .put(data.toRequestBody("application/zip".toMediaType()))
            .build()

        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "데이터 업로드 실패: ${e.message}")
                callback(false)
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    Log.d("[HTK]HealthKitBackgroundSyncWorker", "데이터 업로드 성공")
                    callback(true)
                } else {
                    SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "데이터 업로드 오류 응답: ${response.code}")
                    callback(false)
                }
            }
        })
    }

    /**
     * Route 데이터 파싱만 담당
     */
    private fun parseRouteData(routeData: Any?, exerciseSession: ExerciseSession): JSONArray {
        // Never throws. A null route, an empty list, an unexpected type or a parse error all leave
        // an empty or partly filled array.
        val gpsData = JSONArray()
        
        try {
            if (routeData == null) {
                Log.d("[HTK]HealthKitBackgroundSyncWorker", "🔍 Route 데이터가 null입니다 - GPS 데이터 없음")
                return gpsData
            }
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "🔍 Route 데이터 타입: ${routeData.javaClass.simpleName}")
            // Only a List route is parsed. Any other type is logged and produces no GPS points.
            when (routeData) {
                is List<*> -> {
                    Log.d("[HTK]HealthKitBackgroundSyncWorker", "🔍 Route 데이터가 List<ExerciseLocation> 타입, 크기: ${routeData.size}")
                    if (routeData.isNotEmpty()) {
                        parseRouteList(routeData, gpsData, exerciseSession)
                    } else {
                        Log.d("[HTK]HealthKitBackgroundSyncWorker", "🔍 Route 데이터가 비어있음 - GPS 포인트 없음")
                    }
                }
                else -> {
                    SentryLogcatAdapter.w("[HTK]HealthKitBackgroundSyncWorker", "🔍 예상하지 못한 Route 데이터 타입: ${routeData.javaClass.simpleName}")
                }
            }
            
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "🔍 파싱된 GPS 포인트 개수: ${gpsData.length()}")
            
        } catch (e: Exception) {
            SentryLogcatAdapter.w("[HTK]HealthKitBackgroundSyncWorker", "Route 데이터 파싱 중 오류: ${e.message}")
        }
        
        return gpsData
    }

    /**
     * List<ExerciseLocation> 파싱
     */
    private fun parseRouteList(routeList: List<*>, gpsData: JSONArray, exerciseSession: ExerciseSession) {
        // These running values carry state from one point to the next. They are updated only after
        // a point is added successfully, so a failed or non-location entry is not used as the
        // previous point.
        var isFirstPoint = true
        var totalDistance = 0.0
        var totalElevationGain = 0.0
        var lastAltitude = 0.0
        var lastLat = 0.0
        var lastLng = 0.0
        // duration은 항상 운동 시작 시간 기준
        val startTime = exerciseSession.startTime
        
        routeList.forEachIndexed { index, routePoint ->
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "📍 Route 포인트 $index 타입: ${routePoint?.javaClass?.simpleName}")
            
            try {
                // Entries that are not ExerciseLocation are logged and skipped, and the cumulative
                // totals ignore them.
                if (routePoint is ExerciseLocation) {
                    Log.d("[HTK]HealthKitBackgroundSyncWorker", "📍 ExerciseLocation 객체 발견")
                    
                    val latitude = routePoint.latitude
                    val longitude = routePoint.longitude
                    // A missing altitude becomes 0.0. That value still counts in this method's
                    // elevation gain, but calculateAltitudeData later ignores it.
                    val altitude = (routePoint.altitude ?: 0f).toDouble()
                    
                    val pointJson = JSONObject().apply {
                        val timestamp = routePoint.timestamp
                        if (timestamp != null) {
                            put("timestamp", "${timestamp.atZone(ZoneId.of("Asia/Seoul")).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)}+09:00")
                        }
                        put("latitude", latitude.toDouble())
                        put("longitude", longitude.toDouble())
                        put("altitude", altitude)
                        put("horizontalAccuracy", try { routePoint.accuracy?.toDouble() ?: 0.0 } catch (e: Exception) { 0.0 })
                        put("verticalAccuracy", 0.0)
                        // Seconds elapsed from the session start, not from the previous point. A
                        // point without a timestamp gets 0, which also forces its averageSpeed and
                        // pace to 0.
                        val duration = if (timestamp != null) {
                            Duration.between(startTime, timestamp).seconds
                        } else {
                            0L
                        }
                        put("duration", duration)
                        
                        // 누적 거리 계산
                        if (!isFirstPoint) {
                            // The first point only sets the starting position. Each later point
                            // adds its Haversine distance from the previous accepted point to the
                            // running total.
                            val distance = calculateDistance(lastLat, lastLng, latitude.toDouble(), longitude.toDouble())
                            totalDistance += distance
                        }
                        put("cumulativeDistance", totalDistance)
                        
                        // 누적 고도 상승 계산
                        if (!isFirstPoint && altitude > lastAltitude) {
                            totalElevationGain += (altitude - lastAltitude)
                        }
                        put("cumulativeElevationGain", totalElevationGain)
                        
                        put("heartRate", 0.0) // API에서 제공하지 않음
                        
                        // 시작부터의 평균 속도 계산 (km/h)
                        val segmentSpeed = if (duration > 0) {
                            val durationHours = duration.toDouble() / 3600.0
                            (totalDistance / 1000.0) / durationHours
                        } else 0.0
                        put("averageSpeed", segmentSpeed)
                        
                        // 페이스 계산 (min/km)
                        val segmentPace = if (segmentSpeed > 0) 60.0 / segmentSpeed else 0.0
                        put("pace", segmentPace)
                    }
                    
                    gpsData.put(pointJson)
                    Log.d("[HTK]HealthKitBackgroundSyncWorker", "📍 GPS 포인트 추가됨: lat=$latitude, lng=$longitude, alt=$altitude")
                    
                    // 다음 포인트를 위한 상태 업데이트
                    isFirstPoint = false
                    lastAltitude = altitude
                    lastLat = latitude.toDouble()
                    lastLng = longitude.toDouble()
                } else {
                    SentryLogcatAdapter.w("[HTK]HealthKitBackgroundSyncWorker", "📍 예상하지 못한 route 포인트 타입: ${routePoint?.javaClass?.simpleName}")
                }
            } catch (e: Exception) {
                SentryLogcatAdapter.w("[HTK]HealthKitBackgroundSyncWorker", "Route 포인트 파싱 실패: $routePoint - ${e.message}")
                e.printStackTrace()
            }
        }
    }

    /**
     * 거리 계산 함수 (Haversine formula)
     */
    private fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Earth's mean radius in metres, so the result is in metres. Example: two points one
        // degree of latitude apart, at the same longitude, come out about 111,195 m apart.
        val R = 6371000.0 // 지구 반지름 (미터)
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        // atan2 of the square roots gives the central angle. Multiplying it by the radius turns
        // the angle into arc length.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return R * c
    }

    /**
     * 운동 타입 매핑
     */
    private fun mapExerciseType(samsungType: String): String {
        // Walking and hiking both map to "hiking". Any type not listed, including "unknown",
        // defaults to "running".
        return when (samsungType.lowercase()) {
            "walk", "walking", "hiking" -> "hiking"
            "run", "running" -> "running"
            "bicycle", "bike", "cycling" -> "cycling"
            else -> "running" // 기본값
        }
    }

    /**
     * 운동 시간 동안의 걸음수 데이터 조회
     */
    private suspend fun getStepCountForExercise(exerciseSession: ExerciseSession): Int {
        return try {
            val startTime = exerciseSession.startTime
            val endTime = exerciseSession.endTime

            // The session instants are converted to Asia/Seoul local times, because the step query
            // filters on local date-time.
            val startDateTime = LocalDateTime.ofInstant(startTime, ZoneId.of("Asia/Seoul"))
            val endDateTime = LocalDateTime.ofInstant(endTime, ZoneId.of("Asia/Seoul"))

            val timeFilter = LocalTimeFilter.of(startDateTime, endDateTime)

            // 1시간 단위 그룹화 설정
            val timeGroup = LocalTimeGroup.of(
                LocalTimeGroupUnit.HOURLY,
                1
            )

            // Aggregates total steps in one-hour buckets across the session. Example: a session
            // from 9:40 to 10:20 spans two buckets, and their totals are added together.
            val request = DataType.StepsType.TOTAL.requestBuilder
                .setLocalTimeFilterWithGroup(timeFilter, timeGroup)
                .setOrdering(Ordering.ASC)
                .build()

            val result = healthDataStore.aggregateData(request)
            // A bucket whose value is not a Long counts as 0, and each bucket total is narrowed to
            // Int before summing.
            val totalSteps = result.dataList.sumOf {
                val value = it.value as? Long
                (value ?: 0L).toInt()
            }
            
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "운동 시간 동안 걸음수: $totalSteps")
            totalSteps
        } catch (e: Exception) {
            SentryLogcatAdapter.w("[HTK]HealthKitBackgroundSyncWorker", "걸음수 조회 실패: ${e.message}")
            0
        }
    }

    /**
     * 고도 데이터 계산
     */
    private fun calculateAltitudeData(gpsDataArray: JSONArray): Map<String, Double> {
        // The sentinel values mark "no valid altitude seen". If they are still there at the end,
        // the result reports 0.0 instead.
        var minAltitude = Double.MAX_VALUE
        var maxAltitude = -Double.MAX_VALUE
        var totalAltitude = 0.0
        var validAltitudeCount = 0
        var elevationGain = 0.0
        var lastAltitude = 0.0
        var isFirstPoint = true

        for (i in 0 until gpsDataArray.length()) {
            try {
                val point = gpsDataArray.getJSONObject(i)
                val altitude = point.optDouble("altitude", 0.0)
                
                // An altitude of exactly 0.0 is treated as missing and skipped for min, max,
                // average and gain. Example: 10, 0, 12, 11, 15 gives min 10, max 15, average 48 /
                // 4 = 12 and gain 6.
                if (altitude != 0.0) {
                    minAltitude = minOf(minAltitude, altitude)
                    maxAltitude = maxOf(maxAltitude, altitude)
                    totalAltitude += altitude
                    validAltitudeCount++
                    
                    // 고도 상승 계산
                    if (!isFirstPoint && altitude > lastAltitude) {
                        elevationGain += (altitude - lastAltitude)
                    }
                    lastAltitude = altitude
                    isFirstPoint = false
                }
            } catch (e: Exception) {
                SentryLogcatAdapter.w("[HTK]HealthKitBackgroundSyncWorker", "고도 데이터 계산 중 오류: ${e.message}")
            }
        }

        // Every key is always present, so the "minAltitude" and other lookups in
        // processWorkoutData always find a value.
        return mapOf(
            "minAltitude" to if (minAltitude == Double.MAX_VALUE) 0.0 else minAltitude,
            "maxAltitude" to if (maxAltitude == -Double.MAX_VALUE) 0.0 else maxAltitude,
            "avgAltitude" to if (validAltitudeCount > 0) totalAltitude / validAltitudeCount else 0.0,
            "elevationGain" to elevationGain
        )
    }

}
