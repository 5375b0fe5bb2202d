/*
 * Connects the group exercise screen to singleton managers: it hands their StateFlows and
 * SharedFlows to the UI as they are, and passes user actions on to them. Per-metric StateFlows are
 * derived from ExerciseDataManager.metricsFlow and collected eagerly in viewModelScope. Starting
 * an exercise first asks the server for an exerciseNo, and only then stores it and starts location
 * tracking. Stopping reads the current exerciseNo and a metrics snapshot to send an end request,
 * then stops tracking. When the ViewModel is cleared, it disconnects MQTT.
 */
package com.pelrerio.platform.viewmodel

import android.app.Application
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.naver.maps.geometry.LatLng
import com.pelrerio.platform.manager.ExerciseDataManager
import com.pelrerio.platform.manager.ExerciseManager
import com.pelrerio.platform.manager.GroupExerciseDataManager
import com.pelrerio.platform.manager.GroupExerciseManager
import com.pelrerio.platform.manager.MemberManager
import com.pelrerio.platform.model.dto.exercise.request.ExerciseEndRequest
import com.pelrerio.platform.model.groupexercise.CommunicationCategory
import com.pelrerio.platform.model.groupexercise.CommunicationMarker
import com.pelrerio.platform.model.groupexercise.MessageType
import com.pelrerio.platform.network.MqttClient
import com.pelrerio.platform.repository.ExerciseRepository
import com.pelrerio.platform.utils.apiCall
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONException
import timber.log.Timber

/**
 * 그룹 운동 화면의 ViewModel
 *
 * - Manager의 상태 StateFlow와 이벤트 SharedFlow를 UI에 노출
 * - 운동 지표 Flow를 변환하여 StateFlow로 노출
 * - 운동 시작/일시정지/종료 및 통신 마커 발행 처리
 * - ViewModel 소멸 시 MQTT 연결 해제
 */
class GroupExerciseViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "GroupExerciseViewModel"
    }
    
    // 이벤트 채널 (사용자에게 보여줄 알림 등)
    sealed class GroupExerciseEvent {
        data class ExerciseStartFailed(val message: String) : GroupExerciseEvent()
    }
    
    /**
     * This uses default settings (no replay, no extra buffer), so emit suspends until every
     * current collector has taken the event. An event emitted while nothing is collecting is lost
     * rather than delivered later.
     */
    private val _eventFlow = MutableSharedFlow<GroupExerciseEvent>()
    val eventFlow = _eventFlow.asSharedFlow()
    
    // Manager 기반 상태 Flow 노출
    val userProfileUrl: StateFlow<String?> = MemberManager.userProfileUrl
    /**
     * These are read directly from the manager singletons, and this class keeps no state of its
     * own for them. Every screen observing the same manager therefore sees the same values.
     */
    val participantLocations: StateFlow<Map<String, GroupExerciseDataManager.GroupExerciseLocation>> = GroupExerciseDataManager.locations
    val isGroupExerciseActive: StateFlow<Boolean> = GroupExerciseDataManager.isGroupExerciseActive
    val mqttConnectionState = MqttClient.connectionState
    
    val rankings: StateFlow<List<GroupExerciseDataManager.GroupExerciseRanking>> = GroupExerciseDataManager.rankings
    val members: StateFlow<List<GroupExerciseDataManager.GroupExerciseMember>> = GroupExerciseDataManager.members
    val channelId: StateFlow<String?> = GroupExerciseManager.channelId
    val channelStatus: StateFlow<String?> = GroupExerciseManager.channelStatus
    val communicationMarkers: StateFlow<List<CommunicationMarker>> = GroupExerciseDataManager.communicationMarkers
    
    // MQTT 메시지 이벤트 (효과음 재생 등)
    val receivedEventCommand: SharedFlow<String> = GroupExerciseManager.receivedEventCommand
    
    // TTS 및 토스트 이벤트 (리더 알림 등)
    val ttsToastEvent: SharedFlow<GroupExerciseManager.TtsToastEvent> = GroupExerciseManager.ttsToastEvent
    
    /**
     * 현재 사용자가 리더인지 확인합니다.
     */
    fun isLeaderUser(): Boolean = GroupExerciseManager.isLeaderUser
    
    /**
     * 통신 마커 발행
     *
     * @param markerType 마커 타입 (급수, 쉬기, 모임 등)
     * @param messageType 메시지 타입 (색상 변경 요청 등)
     * @param latitude 위도 (선택사항)
     * @param longitude 경도 (선택사항)
     * @param markerId 마커 ID (선택사항)
     */
    fun sendCommunication(
        markerType: CommunicationCategory,
        messageType: MessageType?,
        latitude: Double? = null,
        longitude: Double? = null,
        markerId: String? = null
    ) {
        // All arguments are forwarded unchanged. Coordinates and markerId default to null, so a
        // caller can publish a marker without a position or an id.
        GroupExerciseManager.publishCommunication(markerType, messageType, latitude, longitude, markerId)
    }
    
    /**
     * 통신 마커 삭제
     */
    fun deleteMarker(markerId: String) {
        GroupExerciseManager.publishMarkerDelete(markerId)
    }

    // 모임 종료 발행
    @Throws(JSONException::class)
    fun publishStatusEnd(onComplete: ((Boolean) -> Unit)? = null) {
        // The callback, if given, is forwarded to the manager unchanged. The @Throws annotation
        // declares JSONException for Java callers.
        GroupExerciseManager.publishStatusEnd(onComplete)
    }

    /**
     * Each metric flow maps one field of metricsFlow and starts Eagerly, so collection begins when
     * the ViewModel is built and lasts until viewModelScope is cancelled. The given initial value
     * (0, 0.0) is shown until upstream emits.
     */
    val elapsedSeconds: StateFlow<Long> =
        ExerciseDataManager.metricsFlow
            .map { it.totalDuration.toLong() }
            .stateIn(viewModelScope, SharingStarted.Eagerly, 0L)

    val distance: StateFlow<Double> =
        ExerciseDataManager.metricsFlow
            .map { it.totalDistance.toDouble() }
            .stateIn(viewModelScope, SharingStarted.Eagerly, 0.0)

    val pace: StateFlow<Double> =
        ExerciseDataManager.metricsFlow
            .map { it.realtimePace }
            .stateIn(viewModelScope, SharingStarted.Eagerly, 0.0)

    val calories: StateFlow<Int> =
        ExerciseDataManager.metricsFlow
            .map { it.kilocalories }
            .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * Two paths write this flow: observeCurrentLocation, from metrics, and updateCurrentLocation,
     * from the UI. Whichever writes last wins.
     */
    private val _currentLocation = MutableStateFlow<LatLng?>(null)
    val currentLocation: StateFlow<LatLng?> = _currentLocation

    /**
     * 경로 렌더링용 데이터:
     * - pathCoords: StateFlow<List<LatLng>>
     * - pathColors: StateFlow<List<androidx.compose.ui.graphics.Color>>
     */
    val pathCoords: StateFlow<List<LatLng>> =
        ExerciseDataManager.pathCoords
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * pathCoords and pathColors are separate flows, and nothing in this class keeps their two
     * lists in step with each other.
     */
    val pathColors: StateFlow<List<Color>> =
        ExerciseDataManager.pathColors
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * 운동 중 ON/OFF
     * - 운동이 활성 상태이고 일시정지가 아닐 때 true
     */
    val isRunning: StateFlow<Boolean> =
        combine(
            ExerciseDataManager.isExerciseActive,
            ExerciseDataManager.isExercisePaused
        ) { active, paused ->
            active && !paused
        }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Kotlin runs initializers in declaration order. This block sits below _currentLocation so
     * that the field already exists when the collector launched here writes to it.
     */
    init {
        // 운동 지표의 위치로 _currentLocation 갱신
        observeCurrentLocation()
    }

    /**
     * The location is set immediately, and the bearing (0f if omitted) is widened to Double and
     * sent as the heading.
     */
    fun updateCurrentLocation(latLng: LatLng, bearing: Float = 0f) {
        _currentLocation.value = latLng
        GroupExerciseManager.updateHeading(bearing.toDouble())
    }

    private fun observeCurrentLocation() {
        viewModelScope.launch {
            // A metrics value whose latitude or longitude is exactly 0.0 is treated as having no
            // fix and skipped. For example, (37.5, 0.0) is ignored and currentLocation keeps its
            // last value.
            ExerciseDataManager.metricsFlow.collect { m ->
                if (m.latitude != 0.0 && m.longitude != 0.0) {
                    _currentLocation.value = LatLng(m.latitude, m.longitude)
                }
            }
        }
    }

    // ==========================================
    // 🏃‍♂️ 운동 컨트롤(서비스/TTS)
    // ==========================================

    fun startGpsWarmup(onPermissionDenied: (() -> Unit)? = null) {
        // This forwards to the ExerciseManager singleton. The callback is passed along for the
        // case where location permission is denied.
        ExerciseManager.getInstance().startGpsWarmup(onPermissionDenied)
    }

    private fun startTracking(
        exerciseCategory: String,
        cycle: Double,
        gender: String?,
        weight: Double?,
        height: Double?,
        onPermissionDenied: (() -> Unit)?,
        exerciseNo: String
    ) {
        // The number and category are stored and the group is marked active before tracking
        // starts. Tracking then receives the same exerciseNo and category.
        ExerciseDataManager.setExerciseNo(exerciseNo)
        ExerciseDataManager.setExerciseCategory(exerciseCategory)
        GroupExerciseDataManager.ensureActive()
        ExerciseManager.getInstance().startLocationTrackingV2(
            cycle = cycle,
            exerciseNo = exerciseNo,
            exerciseCategory = exerciseCategory,
            gender = gender,
            weight = weight,
            height = height,
            onPermissionDenied = onPermissionDenied
        )
    }

    /**
     * Defaults are the category "exercise" and a cycle of 5.0. gender, weight and height may each
     * be null.
     */
    fun startExercise(
        channelNo: String,
        exerciseCategory: String = "exercise",
        cycle: Double = 5.0,
        gender: String? = null,
        weight: Double? = null,
        height: Double? = null,
        onPermissionDenied: (() -> Unit)? = null
    ) {
        // The server call startChannelExercise(channelNo) runs first. An error and a null result
        // both emit ExerciseStartFailed with an empty message, and tracking starts only when a
        // non-null result supplies exerciseNo.
        apiCall(
            onError = { 
                _eventFlow.emit(GroupExerciseEvent.ExerciseStartFailed(""))
            },
            onSuccess = { result ->
                if (result != null) {
                    startTracking(
                        exerciseCategory = exerciseCategory,
                        cycle = cycle,
                        gender = gender,
                        weight = weight,
                        height = height,
                        onPermissionDenied = onPermissionDenied,
                        exerciseNo = result.exerciseNo
                    )
                } else {
                    _eventFlow.emit(GroupExerciseEvent.ExerciseStartFailed(""))
                }
            },
            block = { ExerciseRepository.startChannelExercise(channelNo) }
        )
    }

    fun togglePause() {
        val exerciseManager = ExerciseManager.getInstance()
        // The branch depends on isRunning, which is active && !paused. With active=true and
        // paused=true it is false, so tracking resumes. It is also false when no exercise is
        // active at all, and in that case resumeLocationTracking is still called.
        if (isRunning.value) {
            exerciseManager.pauseLocationTracking()
        } else {
            exerciseManager.resumeLocationTracking()
        }
    }

    fun stopExercise(playTts: Boolean = true) {
        val exerciseNo = ExerciseDataManager.currentExerciseNo
        // The metrics snapshot is taken here, before tracking stops, so the end request carries
        // the values as they were at the moment of the call.
        val data = ExerciseDataManager.metricsFlow.value
        
        // Without an exerciseNo no end request is sent, but tracking is still stopped, so the
        // screen never stays in a tracking state.
        if (exerciseNo == null) {
            Timber.tag("[Exercise]").d("[GroupExerciseViewModel] 운동 종료 API 스킵: exerciseNo가 없음")
            ExerciseManager.getInstance().stopLocationTracking(playTts)
            return
        }

        // stopLocationTracking sits in onFinally rather than in a success handler, so stopping is
        // not tied to whether the end request succeeds.
        apiCall(
            onFinally = { 
                ExerciseManager.getInstance().stopLocationTracking(playTts)
            },
            block = {
                ExerciseRepository.endExercise(
                    ExerciseEndRequest(
                        exerciseNo = exerciseNo,
                        totalDuration = data.totalDuration,
                        totalDistance = data.totalDistance,
                        highestAltitude = data.maxAltitude,
                        lowestAltitude = data.minAltitude,
                        totalElevationGain = data.totalAscent,
                        maxPace = data.maxPace,
                        avgPace = data.averagePace,
                        maxSpeed = data.maxSpeed,
                        avgSpeed = data.averageSpeed,
                        avgCadence = data.cadence,
                        totalCalories = data.kilocalories
                    )
                )
            }
        )
    }

    /**
     * MQTT 연결 해제
     *
     * ViewModel이 소멸될 때도 호출됩니다.
     */
    fun disconnectMqtt() {
        GroupExerciseManager.disconnectMqtt()
    }
    
    /**
     * Because GroupExerciseManager is a singleton, clearing this ViewModel disconnects the MQTT
     * connection it manages, which connectionState then reflects.
     */
    override fun onCleared() {
        super.onCleared()
        disconnectMqtt()
    }
}
