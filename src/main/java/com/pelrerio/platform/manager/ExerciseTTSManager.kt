/*
 * Speaks exercise prompts. Callers first store the exercise number, category and type, then pass
 * metrics snapshots to checkAndPlayTTS or call the start, pause, restart and end methods. Each
 * prompt builds a TTSRequest from the metrics and the stored params, fetches it through
 * AIRepository.getTTS on an IO scope, and plays the returned URL through TTSPlayHelper. Automatic,
 * start, pause and restart prompts need a category in
 * ExerciseDataManager.TTS_SUPPORTED_CATEGORIES; the end prompt does not. The start flag and last
 * announced kilometre persist until resetStates, so it belongs between sessions.
 */
package com.pelrerio.platform.manager

import android.content.Context

import com.pelrerio.platform.model.dto.ai.request.TTSRequest
import com.pelrerio.platform.model.dto.ai.response.TTSResponse
import com.pelrerio.platform.repository.AIRepository
import com.pelrerio.platform.utils.TTSPlayHelper
import com.pelrerio.platform.utils.apiCall

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import timber.log.Timber

class ExerciseTTSManager(
    private val context: Context
) {
    /**
     * With a SupervisorJob, one failing request coroutine does not cancel the scope, so later
     * prompts can still be launched.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // exerciseNo, exerciseCategory, exerciseType 모두 관리
    private var currentExerciseNo: String? = null
    private var currentExerciseCategory: String? = null
    private var currentExerciseType: String? = null

    // TTS 중복 재생 방지를 위한 변수
    private var lastTTSTime = 0L
    /**
     * Highest whole kilometre already announced; starting at 0 makes 1 km the first distance
     * prompt.
     */
    private var lastDistanceKm = 0
    /**
     * Both checkAndPlayTTS and playStartTTS set this, so the start prompt is triggered at most
     * once per session.
     */
    private var hasPlayedStartTTS = false
    private val ttsMinInterval = 60_000L // 최소 TTS 재생 간격 (1분)

    fun setExerciseParams(exerciseNo: String?, exerciseCategory: String?, exerciseType: String?) {
        currentExerciseNo = exerciseNo
        currentExerciseCategory = exerciseCategory
        currentExerciseType = exerciseType
        Timber.tag("[Exercise]").d("🎯 TTSManager 파라미터 업데이트: no=$exerciseNo, category=$exerciseCategory, type=$exerciseType")
    }

    fun checkAndPlayTTS(metrics: ExerciseDataManager.ExerciseMetrics) {
        if (!ExerciseDataManager.isExerciseActive.value) return
        
        // TTS를 지원하지 않는 카테고리는 즉시 리턴
        if (!ExerciseDataManager.TTS_SUPPORTED_CATEGORIES.contains(currentExerciseCategory)) {
            Timber.tag("[Exercise]").d("⚠️ TTS 트리거 중단: currentExerciseCategory가 TTS 지원 타입이 아님 (현재: $currentExerciseCategory, exerciseNo: $currentExerciseNo)")
            return
        }

        val currentTime = metrics.totalDuration
        // Assigning this to the Int lastDistanceKm makes it integer division that truncates: 999 m
        // gives 0 and no prompt, 1,000 m gives 1 and a prompt, 1,500 m stays 1 and stays silent,
        // and a jump from 900 m to 3,100 m gives a single prompt with lastDistanceKm set to 3.
        val currentDistanceKm = (metrics.totalDistance / 1000)
        val shouldPlayDistance = currentDistanceKm > 0 && 
                               currentDistanceKm > lastDistanceKm

        // At most one prompt per call, and the start branch wins. A kilometre crossed on the same
        // tick is still above lastDistanceKm, so it is announced on the next call.
        when {
            // totalDuration이 1일 때, 아직 시작 TTS를 재생하지 않았다면 시작 TTS 재생
            currentTime == 1 && !hasPlayedStartTTS -> {
                // The flag is set before the fetch, so a failed request is not retried here.
                hasPlayedStartTTS = true
                playTTSWithType(metrics, "START_DEFAULT")
            }

            // 거리 업데이트
            shouldPlayDistance -> {
                lastDistanceKm = currentDistanceKm
                playTTSWithType(metrics, "DISTANCE")
            }
        }
    }

    fun playStartTTS() {
        if (!ExerciseDataManager.TTS_SUPPORTED_CATEGORIES.contains(currentExerciseCategory)) {
            return
        }
        // Uses the latest metricsFlow value rather than a snapshot from the caller. The flag is
        // set only after a successful response.
        fetchTTSList(ExerciseDataManager.metricsFlow.value, "START_DEFAULT") { response ->
            response?.result?.let { ttsResult ->
                hasPlayedStartTTS = true
                playTTSAudio(ttsResult.ttsUrl)
            }
        }
    }

    private fun playTTSWithType(metrics: ExerciseDataManager.ExerciseMetrics, ttsType: String) {
        fetchTTSList(metrics, ttsType) { response ->
            response?.result?.let { ttsResult ->
                playTTSAudio(ttsResult.ttsUrl)
            }
        }
    }

    fun playPauseTTS() {
        if (!ExerciseDataManager.TTS_SUPPORTED_CATEGORIES.contains(currentExerciseCategory)) {
            return
        }
        fetchTTSList(ExerciseDataManager.metricsFlow.value, "PAUSE") { response ->
            response?.result?.let { ttsResult ->
                playTTSAudio(ttsResult.ttsUrl)
            }
        }
    }

    fun playRestartTTS() {
        if (!ExerciseDataManager.TTS_SUPPORTED_CATEGORIES.contains(currentExerciseCategory)) {
            return
        }
        fetchTTSList(ExerciseDataManager.metricsFlow.value, "RESTART") { response ->
            response?.result?.let { ttsResult ->
                playTTSAudio(ttsResult.ttsUrl)
            }
        }
    }

    /**
     * Has no category check, so every category gets an end prompt.
     */
    fun playEndTTS() {
        // 종료 시에만 TTS를 지원하지 않는 카테고리도 재생
        fetchTTSList(ExerciseDataManager.metricsFlow.value, "END") { response ->
            response?.result?.let { ttsResult ->
                playTTSAudio(ttsResult.ttsUrl)
            }
        }
    }

    private fun fetchTTSList(
        metrics: ExerciseDataManager.ExerciseMetrics,
        ttsType: String,
        completion: (TTSResponse?) -> Unit
    ) {
        val request = TTSRequest(
            ttsType = ttsType,
            exerciseNo = currentExerciseNo,
            exerciseType = currentExerciseType,
            totalDuration = metrics.totalDuration,
            totalDistance = metrics.totalDistance,
            maxAltitude = metrics.maxAltitude,
            totalAscent = metrics.totalAscent,
            averagePace = metrics.averagePace,
            realtimePace = metrics.realtimePace,
            averageSpeed = metrics.averageSpeed,
            remainTime = metrics.remainTime,
            maxSpeed = metrics.maxSpeed,
            maxPace = metrics.maxPace,
            averageAscent = metrics.averageAscent,
            cadence = metrics.cadence,
            kilocalories = metrics.kilocalories,
            altitude = metrics.altitude,
            latitude = metrics.latitude,
            longitude = metrics.longitude
        )

        scope.apiCall(
            onError = {
                Timber.tag("[Exercise]").d("⚠️ TTS 목록 조회 실패")
                completion(null)
            },
            onSuccess = { result ->
                result?.let {
                    // The status code is fixed at 200. The completions only read result, and a
                    // null result takes the branch below.
                    completion(TTSResponse(200, it))
                } ?: run {
                    Timber.tag("[Exercise]").d("⚠️ TTS 목록 조회 실패: result is null")
                    completion(null)
                }
            },
            block = {
                AIRepository.getTTS(request)
            }
        )
    }

    private fun playTTSAudio(audioUrl: String?) {
        // A null URL, or one that does not start with "http", is dropped without a message.
        if (audioUrl?.startsWith("http") == true) {
            downloadAndPlayAudio(audioUrl)
        }
    }

    private fun downloadAndPlayAudio(audioUrl: String) {
        // The callback records the time at which playback finishes.
        TTSPlayHelper.getInstance(context).play(audioUrl, {
            lastTTSTime = System.currentTimeMillis()  // 재생 완료 시간 기록
        })
    }

    // 상태 초기화
    fun resetStates() {
        // Leaves the exercise params alone; clearParams resets those separately.
        lastTTSTime = 0
        lastDistanceKm = 0
        hasPlayedStartTTS = false
    }

    // 운동 파라미터 초기화
    fun clearParams() {
        // Once the category is null, the category-gated prompts stop unless the supported set
        // contains null.
        currentExerciseNo = null
        currentExerciseCategory = null
        currentExerciseType = null
    }

    // 현재 카테고리 반환
    fun getCurrentExerciseCategory(): String? {
        return currentExerciseCategory
    }
    
    // 현재 운동 번호 반환
    fun getCurrentExerciseNo(): String? {
        return currentExerciseNo
    }
    
    // 현재 운동 타입 반환
    fun getCurrentExerciseType(): String? {
        return currentExerciseType
    }
}
