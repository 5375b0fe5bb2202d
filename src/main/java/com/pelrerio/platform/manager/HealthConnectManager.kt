/*
 * Wraps Health Connect access for step counts: it registers a permission launcher bound to an
 * activity, requests the steps read permission and reports the outcome as a JSON object, and reads
 * today's total or per-day totals. init must run first so that requestStepsPermission has a
 * launcher, and the pending callback and launcher live in singleton fields shared across calls.
 * Grants and denials update a counter in PreferenceUtils that isRequestable reads to decide
 * whether to ask again. Day boundaries are computed in the Asia/Seoul zone, and reads run on the
 * IO dispatcher, turning failures into null, false or cached values.
 */
package com.pelrerio.platform.manager

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.pelrerio.platform.utils.PreferenceUtils
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

object HealthConnectManager {

    /**
     * Window in milliseconds during which getTodaySteps returns the stored value instead of
     * querying; a value stored at time t serves calls until t plus 30000, so a call 31 seconds
     * later queries again.
     */
    private const val CACHE_DURATION_MS = 30000L // 30초 캐시
    /**
     * Day starts and ends are computed in this fixed zone, not the device zone, so today and each
     * date key follow Seoul calendar days.
     */
    private val KOREA_ZONE = ZoneId.of("Asia/Seoul")

    /**
     * Set by init; while it is still null, requestStepsPermission reports an error instead of
     * launching.
     */
    private var permissionLauncher: ActivityResultLauncher<Set<String>>? = null
    /**
     * Holds one pending requester at a time; set by requestStepsPermission and cleared after use,
     * so a second request before the result arrives replaces the first caller's callback.
     */
    private var permissionCallback: ((JSONObject) -> Unit)? = null

    val STEPS_PERMISSIONS = setOf(
        HealthPermission.getReadPermission(StepsRecord::class)
    )

    /**
     * Paired with cachedTodayStepsTime; null means no successful read yet, which also decides
     * whether an error can fall back to a value.
     */
    private var cachedTodaySteps: Int? = null
    private var cachedTodayStepsTime: Long = 0

    /**
     * Activity의 onCreate에서 반드시 호출해야 합니다.
     * Activity는 RESUMED 상태에 도달하기 전에 Contract를 등록해야 합니다.
     */
    fun init(activity: ComponentActivity) {
        permissionLauncher = activity.registerForActivityResult(
            PermissionController.createRequestPermissionResultContract()
        ) { granted ->
            val callback = permissionCallback ?: return@registerForActivityResult
            // Granted means every permission in STEPS_PERMISSIONS is in the returned set; an empty
            // set counts as denied.
            val isGranted = granted.containsAll(STEPS_PERMISSIONS)

            if (isGranted) {
                // Uses the activity passed to init, not the one given to requestStepsPermission; a
                // grant resets the counter that isRequestable compares against 1.
                PreferenceUtils.resetHealthConnectDeniedCount(activity)
            } else {
                PreferenceUtils.incrementHealthConnectDeniedCount(activity)
            }

            val response = JSONObject().apply {
                // resultCode 0 means granted and -1 means any other outcome, matching the
                // early-exit responses in requestStepsPermission.
                put("resultCode", if (isGranted) 0 else -1)
                put("status", if (isGranted) "granted" else "denied")
                put("message", if (isGranted) "걸음수 권한이 허용되었습니다" else "걸음수 권한이 거부되었습니다")
            }
            callback.invoke(response)
            // Cleared after use so a later launcher result without a new request is ignored.
            permissionCallback = null
        }
    }

    /**
     * Health Connect 걸음수 읽기 권한을 요청합니다.
     * 반드시 init()이 먼저 호출되어 있어야 합니다.
     *
     * @param activity 권한 요청 화면을 표시할 Activity
     * @param callback 권한 요청 결과 콜백 (resultCode, status, message)
     */
    @Throws(JSONException::class)
    fun requestStepsPermission(activity: ComponentActivity, callback: (JSONObject) -> Unit) {
        // Stored before the checks so the launcher result can reach it; each early return below
        // clears it again so no stale callback fires later.
        permissionCallback = callback

        val sdkStatus = getSdkStatus(activity)
        Timber.tag("[Health]").d("requestStepsPermission - sdkStatus: $sdkStatus, permissionLauncher: ${permissionLauncher != null}")

        // Covers both the not-installed and the update-required states; the launcher is not
        // started in either case.
        if (sdkStatus != HealthConnectClient.SDK_AVAILABLE) {
            Timber.tag("[Health]").d("Health Connect 미설치/업데이트 필요 (sdkStatus: $sdkStatus)")
            callback.invoke(JSONObject().apply {
                put("resultCode", -1)
                put("status", "not_available")
                put("message", "헬스 커넥트 앱을 설치해주세요")
            })
            permissionCallback = null
            return
        }

        val launcher = permissionLauncher
        if (launcher == null) {
            Timber.tag("[Health]").d("permissionLauncher is null - init() 미호출")
            callback.invoke(JSONObject().apply {
                put("resultCode", -1)
                put("status", "error")
                put("message", "초기화 오류: HealthConnectManager.init()이 호출되지 않았습니다")
            })
            permissionCallback = null
            return
        }

        // The response arrives asynchronously in the result lambda registered by init, not in this
        // method.
        launcher.launch(STEPS_PERMISSIONS)
    }

    /**
     * Health Connect SDK 상태 확인
     * @return HealthConnectClient.SDK_AVAILABLE(3), SDK_UNAVAILABLE(1), SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED(2)
     */
    fun getSdkStatus(context: Context): Int {
        return HealthConnectClient.getSdkStatus(context)
    }

    /**
     * Health Connect 사용 가능 여부 (설치됨 + 업데이트 완료)
     */
    fun isAvailable(context: Context): Boolean {
        return getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE
    }

    /**
     * Health Connect 권한 요청 가능 여부 (SDK 사용 가능 + 거부 횟수 1회 미만)
     */
    fun isRequestable(context: Context): Boolean {
        if (!isAvailable(context)) return false
        // One recorded denial is enough to make this false: a count of 1 fails the check while 0
        // passes.
        return PreferenceUtils.getHealthConnectDeniedCount(context) < 1
    }

    /**
     * Health Connect 설정 화면으로 이동
     */
    fun openHealthConnectSettings(context: Context) {
        val intent = Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
        context.startActivity(intent)
    }

    /**
     * 걸음수 권한 보유 여부 확인
     */
    suspend fun hasStepsPermission(context: Context): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // Checked first so the client is not created when the provider is missing; any
                // exception, including one from the permission query, yields false rather than
                // propagating.
                if (!isAvailable(context)) return@withContext false
                val client = HealthConnectClient.getOrCreate(context)
                val granted = client.permissionController.getGrantedPermissions()
                granted.containsAll(STEPS_PERMISSIONS)
            } catch (e: Exception) {
                Timber.tag("[Health]").e(e, "hasStepsPermission error")
                false
            }
        }
    }

    /**
     * 오늘 걸음수 조회 (Aggregate API 사용)
     */
    suspend fun getTodaySteps(context: Context): Int? {
        return withContext(Dispatchers.IO) {
            try {
                val currentTime = System.currentTimeMillis()

                // Served only when a value exists and is younger than CACHE_DURATION_MS; otherwise
                // the aggregate query below runs and refreshes both cache fields.
                if (cachedTodaySteps != null && (currentTime - cachedTodayStepsTime) < CACHE_DURATION_MS) {
                    Timber.tag("[Health]").d("Health Connect 오늘 걸음수 (캐시): $cachedTodaySteps")
                    return@withContext cachedTodaySteps
                }

                val client = HealthConnectClient.getOrCreate(context)
                val today = LocalDate.now(KOREA_ZONE)
                val startOfDay = today.atStartOfDay(KOREA_ZONE).toInstant()
                // LocalTime.MAX makes the range end at the last nanosecond of today, so the whole
                // Seoul day is covered.
                val endOfDay = today.atTime(LocalTime.MAX).atZone(KOREA_ZONE).toInstant()

                val aggregateRequest = AggregateRequest(
                    metrics = setOf(StepsRecord.COUNT_TOTAL),
                    timeRangeFilter = TimeRangeFilter.between(startOfDay, endOfDay)
                )

                val response = client.aggregate(aggregateRequest)
                // A missing metric, meaning no step data in the range, becomes 0 rather than null.
                val steps = response[StepsRecord.COUNT_TOTAL] ?: 0L

                Timber.tag("[Health]").d("Health Connect 오늘 걸음수: $steps")
                cachedTodaySteps = steps.toInt()
                cachedTodayStepsTime = currentTime
                steps.toInt()
            } catch (e: Exception) {
                Timber.tag("[Health]").e(e, "getTodaySteps error")
                // On failure the last successful value is returned even if it is older than the
                // cache window; null is returned only when nothing has been read yet.
                if (cachedTodaySteps != null) {
                    Timber.tag("[Health]").d("Health Connect API 에러, 캐시 반환: $cachedTodaySteps")
                    return@withContext cachedTodaySteps
                }
                null
            }
        }
    }

    /**
     * 기간별 일별 걸음수 배치 조회 (ReadRecords API 사용, 페이지 단위 호출)
     * 기간 전체의 StepsRecord를 모든 페이지에 걸쳐 조회 후 날짜별로 메모리 집계
     *
     * @param context Context
     * @param startDate 시작 날짜 (ISO 형식: "2024-01-01")
     * @param endDate 종료 날짜 (ISO 형식: "2024-01-07")
     * @return 날짜-걸음수 쌍 리스트 (누락된 날짜도 0으로 채움)
     */
    suspend fun getDailySteps(context: Context, startDate: String, endDate: String): List<Pair<String, Int>>? {
        return withContext(Dispatchers.IO) {
            try {
                val client = HealthConnectClient.getOrCreate(context)
                // Both dates must be ISO yyyy-MM-dd strings; a parse failure lands in the catch
                // and the method returns null.
                val start = LocalDate.parse(startDate)
                val end = LocalDate.parse(endDate)

                val startInstant = start.atStartOfDay(KOREA_ZONE).toInstant()
                val endInstant = end.atTime(LocalTime.MAX).atZone(KOREA_ZONE).toInstant()

                val stepsByDate = mutableMapOf<LocalDate, Long>()
                var pageToken: String? = null
                // Reads page by page, feeding each response's pageToken into the next request
                // until it is null.
                do {
                    val request = ReadRecordsRequest(
                        recordType = StepsRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(startInstant, endInstant),
                        pageToken = pageToken
                    )

                    val response = client.readRecords(request)

                    for (record in response.records) {
                        // Each record is credited wholly to the Seoul date of its start time, so a
                        // record crossing midnight counts toward the earlier day.
                        val recordDate = record.startTime.atZone(KOREA_ZONE).toLocalDate()
                        stepsByDate[recordDate] = (stepsByDate[recordDate] ?: 0L) + record.count
                    }
                    pageToken = response.pageToken
                } while (pageToken != null)

                val result = mutableListOf<Pair<String, Int>>()
                var current = start
                // Emits one pair per day from start to end inclusive, so a three-day range gives
                // three entries, days without records get 0, and a start after end gives an empty
                // list.
                while (!current.isAfter(end)) {
                    val steps = stepsByDate[current] ?: 0L
                    result.add(current.toString() to steps.toInt())
                    current = current.plusDays(1)
                }

                // readRecords is called once per page until no page token remains, so all records
                // in the range are included in these totals.
                Timber.tag("[Health]").d("Health Connect 기간별 걸음수 조회 완료: ${result.size}일 (페이지 단위 호출)")
                result
            } catch (e: Exception) {
                Timber.tag("[Health]").e(e, "getDailySteps error")
                null
            }
        }
    }
}
