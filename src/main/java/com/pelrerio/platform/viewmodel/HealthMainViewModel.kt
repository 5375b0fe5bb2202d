/*
 * Turns Samsung Health data into JSON results that are passed to a callback. getHealthRecords
 * parses the two date strings and picks a query by type name. It then hands the SDK response to a
 * step formatter or a workout formatter, and that formatter builds the final JSONObject. Success
 * paths report "result" 0, and failure paths report -1 with a message. Queries run in
 * viewModelScope on the IO dispatcher, combined with an exception handler built from the activity
 * and the exception LiveData, so callbacks arrive off the main thread. A separate StateFlow holds
 * a permission status pair that callers can reset to waiting.
 */
package com.pelrerio.platform.viewmodel

import android.app.Activity
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.samsung.android.health.sdk.sample.healthdiary.utils.getExceptionHandler
import com.samsung.android.sdk.health.data.HealthDataStore
import com.samsung.android.sdk.health.data.data.AggregatedData
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.data.entries.ExerciseSession
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataTypes
import com.samsung.android.sdk.health.data.request.LocalTimeFilter
import com.samsung.android.sdk.health.data.request.LocalTimeGroup
import com.samsung.android.sdk.health.data.request.LocalTimeGroupUnit
import com.samsung.android.sdk.health.data.request.Ordering
import com.samsung.android.sdk.health.data.response.DataResponse

import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity is used only to build the exception handler and is not kept as a property.
 */
class HealthMainViewModel(
    private val healthDataStore: HealthDataStore,
    activity: Activity
) : ViewModel() {
    /**
     * Holds a status string paired with an int, starting at WAITING and -1. StateFlow keeps only
     * the latest value and does not notify collectors when an emitted pair equals the current one.
     */
    private val _permissionResponse = MutableStateFlow(Pair(WAITING, -1))
    val permissionResponse: StateFlow<Pair<String, Int>> = _permissionResponse

    /**
     * Emits the initial pair again in viewModelScope. If the flow already holds WAITING and -1,
     * collectors see no change.
     */
    fun resetPermissionResponse() {
        viewModelScope.launch {
            _permissionResponse.emit(Pair(WAITING, -1))
        }
    }

    /**
     * Declared above exceptionHandler because Kotlin runs property initializers in declaration
     * order, and the handler is built with this LiveData.
     */
    private val _exceptionResponse = MutableLiveData<String>()
    private val exceptionHandler = getExceptionHandler(activity, _exceptionResponse)
    val exceptionResponse: LiveData<String> = _exceptionResponse

    companion object {
        private const val TAG = "[HTK]HealthDiaryViewModel"

        const val NO_PERMISSION = "NO PERMISSION"
        const val WAITING = "WAITING"
        const val SUCCESS = "SUCCESS"
        const val NO_WRITE_PERMISSION = -1

        // permission request activity
        const val NUTRITION_ACTIVITY = 0
        const val STEP_ACTIVITY = 1
        const val HEART_RATE_ACTIVITY = 2
        const val SLEEP_ACTIVITY = 3
        const val CHOOSE_FOOD_ACTIVITY = 4
        const val UPDATE_FOOD_ACTIVITY = 5

        // bundle keys
        const val BUNDLE_KEY_MEAL_TYPE = "MEAL_TYPE"
        const val BUNDLE_KEY_NUTRITION_DATA = "NUTRITION_DATA"
        const val BUNDLE_KEY_INSERT_DATE = "INSERT_DATE"

        const val APP_ID = "com.samsung.android.health.sdk.sample.healthdiary"

        const val SKIN_TEMP_UNIT = "℃"
        const val BLOOD_OXYGEN_UNIT = "%"

        val minimumDate: LocalDateTime = LocalDateTime.of(1900, 1, 1, 0, 0)

        /**
         * Evaluated once, when the companion object is first loaded, as midnight of that day in
         * local time. It does not advance while the process lives.
         */
        val currentDate: LocalDateTime = LocalDateTime.now().with(LocalTime.MIDNIGHT)

        /**
         * Both launches below combine this dispatcher with exceptionHandler, so completion
         * callbacks run on an IO thread and UI code must switch threads itself.
         */
        val SCOPE_IO_DISPATCHERS: CoroutineDispatcher = Dispatchers.IO
    }

    /**
     * Get health data records from Samsung Health
     *
     * @param type Health data type (e.g., "step", "workout")
     * @param startDate Start date in "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" format
     * @param endDate End date in "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" format
     * @param workoutTypes List of filtered exercise types
     * @param completion Callback to return the result
     */
    fun getHealthRecords(
        type: String,
        startDate: String,
        endDate: String,
        workoutTypes: List<String> = emptyList(),
        completion: (JSONObject) -> Unit
    ) {
        // The step branch and the unsupported-type branch complete inside this coroutine, while
        // the workout branch hands off to another one. An exception from the step request or its
        // formatting becomes a -1 JSONObject through the catch below.
        viewModelScope.launch(SCOPE_IO_DISPATCHERS + exceptionHandler) {
            try {
                // parseDateTime does not throw. An unparseable string becomes the current time,
                // with a log line, and the query still runs.
                val start = parseDateTime(startDate)
                val end = parseDateTime(endDate)

                // Matching is case-insensitive, so "Steps" and "WORKOUT" pick the same branches as
                // their lowercase forms. The step response echoes the type string as given, not
                // lowercased.
                when (type.lowercase()) {
                    "step", "steps" -> {
                        // 시간 필터 생성
                        val timeFilter = LocalTimeFilter.of(start, end)

                        // 시간별 그룹화 (1시간 단위)
                        val timeGroup = LocalTimeGroup.of(LocalTimeGroupUnit.HOURLY, 1)

                        // Asks for total steps summed per one-hour bucket between start and end,
                        // oldest bucket first. For example, a range from 06:00 to 09:00 on one day
                        // is split into buckets starting at 06:00, 07:00 and 08:00.
                        val request = DataType.StepsType.TOTAL.requestBuilder
                            .setLocalTimeFilterWithGroup(timeFilter, timeGroup)
                            .setOrdering(Ordering.ASC)
                            .build()

                        val dataResponse = healthDataStore.aggregateData(request)
                        processStepDataResponse(dataResponse, type, completion)
                    }

                    "workout", "exercise" -> {
                        // Returns at once because processWorkoutData launches its own coroutine.
                        // Workout errors are reported by that coroutine's catch, not by the one
                        // below.
                        processWorkoutData(start, end, workoutTypes, completion)
                    }

                    else -> {
                        // An unknown type still calls completion, with result -1 and a message
                        // naming the type exactly as passed in.
                        val result = JSONObject().apply {
                            put("result", -1)
                            put("message", "지원하지 않는 데이터 타입입니다: $type")
                        }
                        completion(result)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error reading health data: ${e.message}")
                val errorResult = JSONObject().apply {
                    put("result", -1)
                    put("message", "헬스 데이터 읽기 실패: ${e.message}")
                }
                completion(errorResult)
            }
        }
    }

    /**
     * 걸음수 데이터 처리
     */
    private fun processStepDataResponse(
        result: DataResponse<AggregatedData<Long>>,
        type: String,
        completion: (JSONObject) -> Unit
    ) {
        val jsonArray = JSONArray()

        // Builds one JSON object per aggregated bucket, in the ascending order requested. An empty
        // result still reports result 0, with count 0 and an empty data array.
        result.dataList.forEach { data ->
            val value = data.value
            // If a bucket value is null or not a Long, this cast throws, and the exception reaches
            // the catch in getHealthRecords.
            val stepValue = value as Long

            val stepObject = JSONObject().apply {
                put("value", stepValue.toDouble())
                put("unit", "count")
                // The bucket times come from a local-time filter, so they are converted from the
                // device zone to UTC before printing.
                put("startDate", "${data.startTime.atZone(ZoneId.systemDefault()).toInstant()}")
                put("endDate", "${data.endTime.atZone(ZoneId.systemDefault()).toInstant()}")
                put("source", "Samsung Health")
            }
            jsonArray.put(stepObject)
        }

        // "count" always equals the number of bucket objects placed in "data".
        val response = JSONObject().apply {
            put("result", 0)
            put("message", "HealthKit 데이터 읽기 성공")
            put("type", type)
            put("count", jsonArray.length())
            put("data", jsonArray)
        }

        completion(response)
    }

    /**
     * 운동 데이터 처리 - 삼성헬스의 세션 기반 운동 데이터를 처리
     */
    private fun processWorkoutData(
        startDateTime: LocalDateTime,
        endDateTime: LocalDateTime,
        workoutTypes: List<String>,
        completion: (JSONObject) -> Unit
    ) {
        // Runs as a separate launch in viewModelScope, so the caller's completion can arrive after
        // the coroutine in getHealthRecords has already finished.
        viewModelScope.launch(SCOPE_IO_DISPATCHERS + exceptionHandler) {
            try {
                Log.d("HEALTH", "Requesting workout data from ${startDateTime} to ${endDateTime}")
                Log.d("HEALTH", "Requested workout types: $workoutTypes")
                
                // 삼성헬스의 운동 데이터 읽기
                val request = DataTypes.EXERCISE.readDataRequestBuilder
                    .setLocalTimeFilter(LocalTimeFilter.of(startDateTime, endDateTime))
                    .setOrdering(Ordering.ASC)
                    .build()

                // Returns raw exercise data points for the local-time range, oldest first. Each
                // point is unpacked in processWorkoutDataResponse.
                val response = healthDataStore.readData(request)

                Log.v("TEST", response.toString())
                
                processWorkoutDataResponse(response, workoutTypes, startDateTime, endDateTime, completion)
            } catch (e: Exception) {
                Log.e(TAG, "Error reading workout data: ${e.message}")

                val errorResult = JSONObject().apply {
                    put("result", -1)
                    put("message", "운동 데이터 읽기 실패: ${e.message}")
                }
                completion(errorResult)
            }
        }
    }

    /**
     * 운동 데이터 응답 처리
     */
    private fun processWorkoutDataResponse(
        result: DataResponse<HealthDataPoint>,
        workoutTypes: List<String>,
        startDateTime: LocalDateTime,
        endDateTime: LocalDateTime,
        completion: (JSONObject) -> Unit
    ) {
        // Running totals cover included sessions only. sessionCount also counts sessions whose
        // fields failed to read, while the three sums skip those sessions.
        val jsonArray = JSONArray()

        var totalDuration = 0L
        var totalCalories = 0L
        var totalDistance = 0.0
        var sessionCount = 0

        // Each data point yields at most one workout object, built from the first entry of its
        // "sessions" field. Any further sessions in the same point are not read.
        result.dataList.forEach { data ->
            Log.v("TEST", "dataId ${data.uid}")

            // 모든 필드 확인
            val fields = DataTypes.EXERCISE.allFields
            // Reads every exercise field only to log it. A field that throws is logged and
            // skipped, so one bad field does not stop the loop.
            for (field in fields) {
                try {
                    val value = data.getValue(field)
                    Log.d("HEALTH","Data Field: ${field.name} = $value")
                } catch (e: Exception) {
                    Log.d("HEALTH","Failed to get field: ${field.name}")
                }
            }

            // getValue로 sessions 필드 접근
            val sessionsField = fields.find { it.name == "sessions" }

            // The field is found by the name "sessions". If no such field exists, or its value is
            // not a List, sessionValue is null and the point is skipped with a warning.
            val sessionValue = if (sessionsField != null) {
                val value = data.getValue(sessionsField)
                value as? List<*>
            } else {
                Log.w("HEALTH", "Sessions field not found")
                null
            }

            if (!sessionValue.isNullOrEmpty()) {
                val exerciseSession = sessionValue.first() as? ExerciseSession
                if (exerciseSession != null) {
                    // 운동 타입 필터링 (요청 타입이 없으면 모두 포함)
                    val exerciseType = exerciseSession.exerciseType?.toString()?.lowercase() ?: ""
                    // An empty workoutTypes list includes every session. Otherwise a requested
                    // name matches when it equals the session type ignoring case. Three names also
                    // match by substring: "running" accepts any type whose lowercase text contains
                    // "run", "walking" accepts "walk", and "cycling" accepts "cycl". For example,
                    // with ["running"], a type containing "run" is kept and one containing only
                    // "swim" is dropped.
                    val shouldIncludeExercise = workoutTypes.isEmpty() || workoutTypes.any { type ->
                        type.lowercase() == exerciseType || 
                        (type.lowercase() == "running" && exerciseType.contains("run")) ||
                        (type.lowercase() == "walking" && exerciseType.contains("walk")) ||
                        (type.lowercase() == "cycling" && exerciseType.contains("cycl"))
                    }
                    
                    if (shouldIncludeExercise) {
                        // Incremented before the fields are read, so a session that falls back to
                        // default values still counts in totalCount, filteredCount and
                        // summary.count.
                        sessionCount++
                        Log.d("HEALTH", "ExerciseSession found and included: $exerciseSession")
                        
                        val workoutObject = JSONObject()

                        try {
                            // 기본 운동 정보
                            val duration = exerciseSession.duration.seconds
                            // Duration is reported twice, as total seconds and as whole minutes.
                            // toMinutes drops the remainder, so 95 seconds give duration 95 and
                            // durationMinutes 1.
                            val durationMinutes = exerciseSession.duration.toMinutes()
                            val calories = exerciseSession.calories
                            val distanceMeters = exerciseSession.distance ?: 0.0f
                            // Distance arrives in meters and is 0 when absent. Dividing by 1000
                            // gives kilometers, and pace below is minutes per kilometer. For
                            // example, 30 minutes over 5000 meters gives 5.0 km and a pace of 6.0,
                            // while zero distance gives pace 0.
                            val distanceKm = distanceMeters / 1000
                            val startTime = "${exerciseSession.startTime}"
                            val endTime = "${exerciseSession.endTime}"

                            // 러닝 특화 데이터
                            val pace = if (distanceKm > 0) durationMinutes / distanceKm else 0.0
                            val speed = exerciseSession.meanSpeed ?: 0.0f
                            val avgHeartRate = exerciseSession.meanHeartRate ?: 0.0f
                            val maxHeartRate = exerciseSession.maxHeartRate ?: 0.0f
                            
                            val cadence = exerciseSession.meanCadence ?: 0.0f
                            
                            val avgPower = exerciseSession.meanPower ?: 0.0f
                            val elevationGain = exerciseSession.altitudeGain ?: 0.0f

                            // JSON 객체 구성
                            workoutObject.apply {
                                put("workoutActivityType", exerciseType)
                                put("duration", duration)
                                put("durationMinutes", durationMinutes)
                                put("totalEnergyBurned", calories)
                                put("totalDistance", distanceMeters)
                                put("totalDistanceKm", distanceKm)
                                put("startDate", startTime)
                                put("endDate", endTime)
                                put("source", "Samsung Health")
                                
                                // 러닝 특화 데이터 - 값이 없으면 0
                                put("pace", pace)
                                put("speed", speed)
                                put("averageHeartRate", avgHeartRate)
                                put("maxHeartRate", maxHeartRate)
                                put("cadence", cadence)
                                
                                // 운동별 특화 데이터
                                when (exerciseType) {
                                    "cycling" -> {
                                        put("averagePower", avgPower)
                                    }
                                    "hiking" -> {
                                        put("elevationGained", elevationGain)
                                    }
                                }
                            }
                            
                            // 총합 계산
                            totalDuration += durationMinutes
                            // Totals change only after every put above has succeeded, so a session
                            // that reaches the catch adds nothing to the sums. totalDuration adds
                            // truncated minutes, and calories are converted to Long before being
                            // added.
                            totalCalories += calories.toLong()
                            totalDistance += distanceKm
                            
                        } catch (e: Exception) {
                            // The object may already hold keys put before the failure.
                            // putDefaultWorkoutValues overwrites the keys it sets, and any other
                            // keys, such as startDate or source, keep their earlier values.
                            Log.e("HEALTH", "Error accessing ExerciseSession properties: ${e.message}")
                            // 기본값으로 대체
                            putDefaultWorkoutValues(workoutObject)
                        }

                        // Added to the output whether it was filled from the session or from
                        // defaults.
                        jsonArray.put(workoutObject)
                    } else {
                        Log.d("HEALTH", "Exercise type '$exerciseType' not in requested workout types: $workoutTypes")
                    }
                } else {
                    Log.w("HEALTH", "Failed to cast session to ExerciseSession")
                }
            } else {
                Log.w("HEALTH", "No sessions found in data")
            }
        }

        // 최종 응답 구성
        val response = JSONObject().apply {
            // totalCount and filteredCount both carry sessionCount, so they are always equal. The
            // summary sums cover only sessions read without error.
            put("result", 0)
            put("message", "HealthKit 운동 기록 읽기 성공")
            put("type", "workout")
            // Echoes the requested types exactly as given, before any lowercasing. An empty list
            // gives an empty array.
            put("filteredTypes", JSONArray().apply {
                workoutTypes.forEach { type ->
                    put(type)
                }
            })
            put("supportedTypes", JSONArray().apply {
                put("running")
                put("walking")
                put("cycling")
                put("hiking")
            })
            put("totalCount", sessionCount) // 실제 필터링된 세션 수 사용
            put("filteredCount", sessionCount) // 필터링된 세션 수
            put("startDate", "${startDateTime}Z")
            put("endDate", "${endDateTime}Z")
            put("summary", JSONObject().apply {
                put("count", sessionCount) // 실제 세션 수 사용
                put("totalDurationMinutes", totalDuration)
                put("totalDistanceKm", totalDistance)
                put("totalCalories", totalCalories)
            })
            put("data", jsonArray)
        }

        completion(response)
    }

    /**
     * 운동 데이터 기본값 설정
     */
    private fun putDefaultWorkoutValues(workoutObject: JSONObject) {
        // Sets zeros for the shared keys and reports the type as "running" whatever the session
        // was. It also adds steps and strideLength, which the normal path never writes.
        workoutObject.apply {
            put("workoutActivityType", "running")
            put("duration", 0L)
            put("durationMinutes", 0)
            put("totalEnergyBurned", 0L)
            put("totalDistance", 0L)
            put("totalDistanceKm", 0.0)
            put("pace", 0.0)
            put("speed", 0.0)
            put("averageHeartRate", 0)
            put("maxHeartRate", 0)
            put("steps", 0)
            put("cadence", 0)
            put("strideLength", 0.0)
        }
    }

    /**
     * LocalDateTime으로 파싱
     */
    private fun parseDateTime(dateString: String): LocalDateTime {
        // Tries "yyyy-MM-dd HH:mm:ss" first. On failure, a date-only string is padded with "
        // 00:00:00" and parsed with the same pattern, so a plain date becomes midnight of that
        // day.
        return try {
            // "yyyy-MM-dd HH:mm:ss" 형식 시도
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            LocalDateTime.parse(dateString, formatter)
        } catch (e: Exception) {
            try {
                // "yyyy-MM-dd" 형식으로 다시 시도
                val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
                LocalDateTime.parse("$dateString 00:00:00", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            } catch (e2: Exception) {
                // Any other format, including ISO text with a "T" separator, ends here. The
                // fallback keeps the current hour and minute, so it is not aligned to midnight.
                Log.e(TAG, "Failed to parse date: $dateString, using current time")
                LocalDateTime.now()
            }
        }
    }
}
