/*
 * Keeps the live link for a group workout over MQTT, with channel, leader and own-status state
 * held in flows. connectMqtt connects through MqttClient. On success it subscribes to the
 * location, status, TTS and marker-delete topics, then publishes a join request and starts a
 * two-second location loop. Each outgoing payload carries the current access token, and each
 * helper returns silently when the channel ID or token is missing, so setChannelId must run before
 * connectMqtt or nothing is subscribed or published. Incoming location responses replace the
 * shared marker and member lists in GroupExerciseDataManager and drive join retries until the own
 * member number is listed. disconnectMqtt stops the loops, closes the connection off the caller's
 * thread and resets all state.
 */
package com.pelrerio.platform.manager

import android.content.Context
import com.pelrerio.platform.constants.MqttTopics
import com.pelrerio.platform.model.groupexercise.CommunicationCategory
import com.pelrerio.platform.model.groupexercise.CommunicationMarker
import com.pelrerio.platform.model.groupexercise.MessageType
import com.pelrerio.platform.network.MqttClient
import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.platform.utils.TTSPlayHelper
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * 그룹 운동 MQTT 메시지 핸들러
 *
 * 그룹 운동 시 MQTT 토픽을 통한 실시간 통신 관리:
 * - 채널 입장 (join/req)
 * - 위치 교환 (location/req, location/res)
 * - 상태 변경 (status/req, status/res)
 * - 커뮤니케이션 마커 (marker/req)
 * - TTS 메시지 (tts/req, tts/res)
 *
 * MqttClient의 connect/publish/subscribe 래퍼에 의존,
 * JWT 토큰을 페이로드에 포함하여 인증
 */
object GroupExerciseManager {

    private const val TAG = "GroupExerciseManager"

    /**
     * Recreated on every connectMqtt call and set to null by disconnectMqtt. The location loop,
     * the join retry and the error callback all launch here through a safe call, so once this is
     * null those launches do nothing.
     */
    private var mqttScope: CoroutineScope? = null

    // TTS 재생용
    private var ttsPlayHelper: TTSPlayHelper? = null

    // ── 채널 정보 ──
    private val _channelId = MutableStateFlow<String?>(null)
    /**
     * Read by every publish and subscribe helper at the moment it runs; while it is null, each of
     * them returns without any MQTT traffic.
     */
    val channelId: StateFlow<String?> = _channelId.asStateFlow()

    private val _leaderMemberNo = MutableStateFlow<String?>(null)
    /**
     * Only compared against MemberManager.memberNo in isLeaderUser, which makes the status
     * subscription ignore incoming messages for the leader.
     */
    val leaderMemberNo: StateFlow<String?> = _leaderMemberNo.asStateFlow()

    /**
     * Moves to "end" only through a status response received by a non-leader; reset puts it back
     * to "wait", which lets a later channel end again.
     */
    private val _channelStatus = MutableStateFlow("wait") // wait | end
    val channelStatus: StateFlow<String> = _channelStatus.asStateFlow()

    // ── 내 상태 ──
    private var locationPublishJob: Job? = null
    /**
     * Not exposed for reading; its only use is to be copied into each location payload.
     */
    private val _heading = MutableStateFlow(0.0)
    /**
     * Null until the first STATUS communication, and an empty string once cleared; both are sent
     * as "" in the location payload.
     */
    private val _myStatus = MutableStateFlow<String?>(null)
    /**
     * Counts location publishes only to throttle logging; reset on each loop start and in reset.
     */
    private var locationPublishCount = 0
    private const val LOCATION_LOG_INTERVAL = 15
    private const val PUBLISH_INTERVAL_MS = 2000L

    // ── participant 미확인 시 재시도 ──
    private var joinRetryJob: Job? = null
    /**
     * Used both as the wait before the first resend and as the gap between later resends.
     */
    private const val JOIN_RETRY_INTERVAL_MS = 5000L

    // ── 이벤트 SharedFlow ──
    private val _receivedEventCommand = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val receivedEventCommand: SharedFlow<String> = _receivedEventCommand.asSharedFlow()

    /**
     * Built both for the user's own TTS sends in publishTts and for TTS responses received from
     * the channel, so the UI shows one kind of toast for both.
     */
    data class TtsToastEvent(
        val nickname: String,
        val profileImageUrl: String?,
        val icon: String,
        val message: String
    )

    private val _ttsToastEvent = MutableSharedFlow<TtsToastEvent>(extraBufferCapacity = 1)
    val ttsToastEvent: SharedFlow<TtsToastEvent> = _ttsToastEvent.asSharedFlow()

    /** 채널 ID 설정 */
    fun setChannelId(channelId: String) {
        _channelId.value = channelId
    }

    /** 방장 memberNo 설정 */
    fun setLeaderMemberNo(memberNo: String) {
        _leaderMemberNo.value = memberNo
    }

    /** 방향(heading) 업데이트 */
    fun updateHeading(heading: Double) {
        _heading.value = heading
    }

    /** 현재 유저가 방장인지 확인 */
    val isLeaderUser: Boolean
        get() {
            // Returns false when the own member number is unknown, and also while the leader is
            // unset, because a string never equals null.
            val memberNo = MemberManager.memberNo ?: return false
            return memberNo == _leaderMemberNo.value
        }

    /**
     * MQTT 연결 및 그룹 운동 시작
     * MqttClient.connect(), publish(), subscribe() 래퍼를 사용
     */
    fun connectMqtt(
        context: Context,
        onConnected: (() -> Unit)? = null,
        onError: ((Throwable) -> Unit)? = null
    ) {
        // SupervisorJob lets one failing child, such as a loop iteration that throws, end without
        // cancelling the sibling jobs in this scope.
        mqttScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        // Kept until disconnectMqtt; the TTS subscription plays audio only while this is non-null.
        ttsPlayHelper = TTSPlayHelper.getInstance(context)
        mqttScope?.launch {
            val memberNo = MemberManager.memberNo
            // Null or empty member number: the error is reported on the main thread and no
            // connection is attempted.
            if (memberNo.isNullOrEmpty()) {
                Timber.tag("[Exercise]").d("[$TAG] MQTT 연결 실패: memberNo 없음")
                withContext(Dispatchers.Main) {
                    onError?.invoke(RuntimeException("memberNo 없음"))
                }
                return@launch
            }
            Timber.tag("[Exercise]").d("[$TAG] MQTT 연결 시작: memberNo=$memberNo")

            // 연결 성공 시 자동 구독 + join/req + 위치 발행 시작
            val onSuccess: () -> Unit = {
                Timber.tag("[Exercise]").d("[$TAG] MQTT 연결 완료, 운동 토픽 구독 시작")
                subscribeLocationTopic()
                subscribeStatusTopic()
                subscribeTtsTopic()
                subscribeMarkerDeleteTopic()
                publishJoinReq()
                startLocationPublish()
                onConnected?.invoke()
            }

            // In onSuccess the subscriptions are registered before the join request and the
            // location loop, so handlers exist before the first requests go out. The error handler
            // reaches onError only while mqttScope is still set; after disconnectMqtt has cleared
            // it, the error is only logged.
            MqttClient.connect(context, memberNo, onSuccess) { e ->
                Timber.tag("[Exercise]").d("[$TAG] MQTT 연결 에러: ${e.message}")
                mqttScope?.launch(Dispatchers.Main) {
                    onError?.invoke(e)
                }
            }
        }
    }

    /** MQTT 연결 해제 및 상태 초기화 */
    fun disconnectMqtt() {
        Timber.tag("[Exercise]").d("[$TAG] MQTT 연결 해제")
        // Stopped first so the loop cannot publish after teardown has begun.
        stopLocationPublish()

        ttsPlayHelper?.stop()
        ttsPlayHelper = null

        // The scope is captured before the field is cleared, so the finally block can still cancel
        // it once MqttClient.disconnect returns or throws.
        val scopeToCancel = mqttScope
        mqttScope = null
        // A separate IO scope is used because the old one is about to be cancelled. The call
        // returns at once, so reset and stopSession below run before the disconnect has finished.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                MqttClient.disconnect()
            } catch (e: Exception) {
                Timber.tag("[Exercise]").d("[$TAG] MQTT 연결 해제 예외: ${e.message}")
            } finally {
                scopeToCancel?.cancel()
            }
        }
        // Also stops the join retry job directly, since that job lives in the scope that is only
        // cancelled later.
        reset()
        GroupExerciseDataManager.stopSession()
    }

    /** 2초 위치 요청 발행 시작 */
    private fun startLocationPublish() {
        // Any previous loop is cancelled so a repeated start does not publish twice per interval.
        // Zeroing the counter makes the first publish of the new loop log.
        locationPublishJob?.cancel()
        locationPublishCount = 0
        locationPublishJob = mqttScope?.launch {
            // Runs until its job or scope is cancelled; delay is the cancellation point. The first
            // publish happens at once and the next ones follow 2000 ms after each publish returns,
            // roughly at 0, 2 and 4 s.
            while (true) {
                publishMyLocation()
                delay(PUBLISH_INTERVAL_MS)
            }
        }
    }

    private fun stopLocationPublish() {
        locationPublishJob?.cancel()
        locationPublishJob = null
    }

    /** 채널 입장 요청 발행 */
    private fun publishJoinReq() {
        // Without a channel or a token the join request is skipped silently, and no error reaches
        // the caller.
        val channelId = _channelId.value ?: return
        val accessToken = JwtTokenManager.accessToken ?: return

        val payload = JSONObject().apply {
            put("accessToken", accessToken)
            // A missing nickname or avatar path is sent as an empty string, not left out.
            put("nickname", MemberManager.nickname ?: "")
            put("profileImageUrl", MemberManager.avatarImagePath ?: "")
        }

        val topic = MqttTopics.joinReq(channelId)
        Timber.tag("[Exercise]").d("[$TAG] 참가 등록 발행: topic=$topic")
        MqttClient.publish(topic, payload)
    }

    /** participant 미확인 시 5초 간격 join/req 재발행 시작 */
    private fun startJoinRetry() {
        // Called on every location response that lacks the own member, so this guard keeps only
        // one retry loop alive. The first resend comes 5 s after start, then one follows every 5
        // s.
        if (joinRetryJob?.isActive == true) return
        // If mqttScope is null, no loop starts and the job stays null.
        joinRetryJob = mqttScope?.launch {
            delay(JOIN_RETRY_INTERVAL_MS)
            while (true) {
                Timber.tag("[Exercise]").d("[$TAG] participant 미확인 — join/req 재발행")
                publishJoinReq()
                delay(JOIN_RETRY_INTERVAL_MS)
            }
        }
    }

    /** join/req 재발행 중단 */
    private fun stopJoinRetry() {
        joinRetryJob?.cancel()
        joinRetryJob = null
    }

    /** 내 위치 요청 체계 — 실시간 위치 공유 시 주기적으로 발행 */
    private fun publishMyLocation() {
        val channelId = _channelId.value ?: return
        val accessToken = JwtTokenManager.accessToken ?: return
        // Metrics are read as a snapshot each cycle, so the payload holds whatever
        // ExerciseDataManager had at that moment.
        val metrics = ExerciseDataManager.metricsFlow.value

        val payload = JSONObject().apply {
            put("accessToken", accessToken)
            put("latitude", if (metrics.latitude == 0.0) 0.0 else metrics.latitude)
            put("longitude", if (metrics.longitude == 0.0) 0.0 else metrics.longitude)
            put("heading", _heading.value)
            put("realtimePace", metrics.realtimePace)
            // totalDistance is always sent as a double, whatever its type in the metrics.
            put("totalDistance", metrics.totalDistance.toDouble())
            put("status", _myStatus.value ?: "")
        }

        val topic = MqttTopics.locationReq(channelId)
        // Pre-increment, then modulo: counts 1, 16 and 31 give a remainder of 1 and log, while 15
        // gives 0. That is one log line per 15 publishes, about every 30 s at the 2 s interval.
        if (++locationPublishCount % LOCATION_LOG_INTERVAL == 1) {
            Timber.tag("[Exercise]").d("[$TAG] 위치 발행: topic=$topic (count=$locationPublishCount)")
        }
        MqttClient.publish(topic, payload)
    }

    /**
     * 커뮤니케이션 마커 요청 체계 — 커뮤니케이션 동작 통합 발행
     *
     * @param markerType 커뮤니케이션 분류 (TEAM, PACE, STATUS, ALERT)
     * @param messageType 메시지 유형
     * @param latitude ALERT marker 위치 위도
     * @param longitude ALERT marker 위치 경도
     * @param markerId 기존 ALERT marker ID
     */
    fun publishCommunication(
        markerType: CommunicationCategory,
        messageType: MessageType?,
        latitude: Double? = null,
        longitude: Double? = null,
        markerId: String? = null
    ) {
        Timber.tag("[Exercise]").d("[$TAG] publishCommunication 호출: markerType=${markerType.value}, messageType=${messageType?.value}, channelId=${_channelId.value}")
        // Only STATUS changes local state without publishing. The other categories publish at
        // once, and a null messageType makes TEAM, PACE and ALERT do nothing.
        when (markerType) {
            CommunicationCategory.STATUS -> {
                // 상태 변경: 내 상태 StateFlow 업데이트만 — 위치 전송 루프가 status 필드로 포함하여 발행
                // 빈 문자열 = 상태 해제
                _myStatus.value = messageType?.value ?: ""
                Timber.tag("[Exercise]").d("[$TAG] 상태 업데이트: status=${messageType?.value ?: "해제"}")
            }
            CommunicationCategory.TEAM, CommunicationCategory.PACE -> {
                // tts 요청 체계
                if (messageType != null) {
                    publishTts(
                        markerType = markerType,
                        messageType = messageType,
                    )
                }
            }
            CommunicationCategory.ALERT -> {
                // 현재 위치(또는 지정 좌표)에 ALERT 마커 추가 및 marker/req 발행
                if (messageType != null) {
                    publishAlertMarker(messageType, latitude, longitude, markerId)
                }
            }
        }
    }

    /**
     * ALERT 마커를 현재 위치에 추가 및 marker/req 발행
     */
    private fun publishAlertMarker(messageType: MessageType, latitude: Double?, longitude: Double?, markerId: String?) {
        // All three guards return silently. The member number is needed here because the local
        // marker records its owner.
        val channelId = _channelId.value ?: return
        val accessToken = JwtTokenManager.accessToken ?: return
        val memberNo = MemberManager.memberNo ?: return
        val metrics = ExerciseDataManager.metricsFlow.value

        // 기존 ALERT 마커 수정 시 기존 markerId 유지, 신규 추가 시 새 UUID 생성
        // 좌표가 전달된 경우 해당 좌표 사용, 미전달 시 현재 위치 + 약 20m 위도 오프셋 적용
        val id = markerId ?: UUID.randomUUID().toString()
        // Latitude and longitude fall back independently, so a caller passing only one of them
        // mixes a given coordinate with one taken from the current position.
        val markerLat = latitude ?: if (metrics.latitude == 0.0) 0.0 else metrics.latitude + 0.00018  // ≈20m
        val markerLng = longitude ?: if (metrics.longitude == 0.0) 0.0 else metrics.longitude
        // The marker is stored locally before publishing so it shows at once. The next location
        // response replaces the whole list, which keeps it only if the server includes it.
        GroupExerciseDataManager.upsertCommunicationMarker(
            CommunicationMarker(id, memberNo, messageType.value, markerLat, markerLng)
        )

        val payload = JSONObject().apply {
            put("accessToken", accessToken)
            put("markerId", id)
            put("markerType", messageType.value)
            put("latitude", markerLat)
            put("longitude", markerLng)
        }

        val topic = MqttTopics.markerReq(channelId)
        Timber.tag("[Exercise]").d("[$TAG] ALERT 마커 발행: topic=$topic, markerType=${messageType.value}")
        MqttClient.publish(topic, payload)
    }

    /**
     * 커뮤니케이션 마커 삭제 수신 구독 — 서버가 전달한 marker/delete 메시지 처리
     */
    private fun subscribeMarkerDeleteTopic() {
        val channelId = _channelId.value ?: return
        val topic = MqttTopics.markerDelete(channelId)

        // A missing or empty markerId is ignored. A malformed payload is only logged, so local
        // markers stay unchanged.
        MqttClient.subscribe(topic) { payload ->
            Timber.tag("[Exercise]").d("[$TAG] 마커 삭제 수신: $payload")
            try {
                val json = JSONObject(payload)
                val markerId = json.optString("markerId", "")
                if (markerId.isNotEmpty()) {
                    GroupExerciseDataManager.removeCommunicationMarker(markerId)
                }
            } catch (e: Exception) {
                Timber.tag("[Exercise]").d("[$TAG] 마커 삭제 파싱 실패: ${e.message}")
            }
        }
    }

    /**
     * 커뮤니케이션 마커 삭제 발행
     *
     * @param markerId 삭제할 마커 ID
     */
    fun publishMarkerDelete(markerId: String) {
        // Both guards run before the local removal, so without a channel or token the marker also
        // stays on screen.
        val channelId = _channelId.value ?: return
        val accessToken = JwtTokenManager.accessToken ?: return

        // 로컬 상태에서 마커 제거
        GroupExerciseDataManager.removeCommunicationMarker(markerId)

        val payload = JSONObject().apply {
            put("accessToken", accessToken)
            put("markerId", markerId)
        }

        // The request goes to the markerDeleteReq topic, while deletions from others arrive on the
        // separate markerDelete topic handled in subscribeMarkerDeleteTopic.
        val topic = MqttTopics.markerDeleteReq(channelId)
        Timber.tag("[Exercise]").d("[$TAG] 마커 삭제 발행: topic=$topic, markerId=$markerId")
        MqttClient.publish(topic, payload)
    }

    /**
     * 채널 종료 발행
     * MQTT로 채널 종료 알림 전송
     *
     * @throws JSONException 페이로드 생성 실패 시
     */
    @Throws(JSONException::class)
    fun publishStatusEnd(onComplete: ((Boolean) -> Unit)? = null) {
        // Each early exit reports false through onComplete, so callers get an answer even when
        // nothing is published.
        val channelId = _channelId.value ?: run {
            onComplete?.invoke(false)
            return
        }
        val accessToken = JwtTokenManager.accessToken ?: run {
            onComplete?.invoke(false)
            return
        }

        val payload = JSONObject().apply {
            put("accessToken", accessToken)
            put("command", "end")
        }

        val topic = MqttTopics.statusReq(channelId)
        Timber.tag("[Exercise]").d("[$TAG] 채널 종료 발행: topic=$topic")
        // In the success path the result reaches onComplete only through MqttClient's publish
        // callback.
        MqttClient.publish(topic, payload, onComplete = onComplete)
    }

    /**
     * 채널 상태 수신 구독
     * end 커맨드 수신 시 채널 상태를 end로 변경하고 이벤트 발행
     */
    private fun subscribeStatusTopic() {
        val channelId = _channelId.value ?: return
        val topic = MqttTopics.statusRes(channelId)

        MqttClient.subscribe(topic) { payload ->
            Timber.tag("[Exercise]").d("[$TAG] 채널 상태 수신: $payload")
            try {
                val json = JSONObject(payload)
                val command = json.optString("command", "")

                // 방장은 status 수신 무시
                if (isLeaderUser) return@subscribe

                // The payload is parsed before the leader check, so a malformed message is logged
                // even for the leader. The != "end" test makes repeated end commands emit one
                // event per channel until reset sets "wait" again.
                if (command == "end" && _channelStatus.value != "end") {
                    _channelStatus.value = "end"
                    // tryEmit can drop this event under the buffer rules described at the flow
                    // declaration.
                    _receivedEventCommand.tryEmit("end")
                }
            } catch (e: Exception) {
                Timber.tag("[Exercise]").d("[$TAG] 채널 상태 파싱 실패: ${e.message}")
            }
        }
    }

    /**
     * 위치 수신 구독
     * 서버로부터 참가자 위치 데이터 수신 → GroupExerciseDataManager 업데이트
     */
    private fun subscribeLocationTopic() {
        val channelId = _channelId.value ?: return
        val topic = MqttTopics.locationRes(channelId)

        MqttClient.subscribe(topic) { payload ->
            Timber.tag("[Exercise]").d("[$TAG] 위치 응답 수신: $payload")
            try {
                val json = JSONObject(payload)
                val myMemberNo = MemberManager.memberNo

                // ── 커뮤니케이션 마커 수신 (서버가 공유하는 전체 마커 목록으로 교체) ──
                val markerArray = json.optJSONArray("marker")
                // A response without a marker array still produces an empty list, and the
                // replacement below then clears every local marker.
                val receivedMarkers = mutableListOf<CommunicationMarker>()
                if (markerArray != null) {
                    for (m in 0 until markerArray.length()) {
                        // A non-object entry throws here, which jumps to the catch before any
                        // marker or member update, so that whole response is lost.
                        val mObj = markerArray.getJSONObject(m)
                        receivedMarkers.add(
                            CommunicationMarker(
                                markerId = mObj.optString("markerId", ""),
                                memberNo = mObj.optString("memberNo", ""),
                                markerType = mObj.optString("markerType", ""),
                                latitude = mObj.optDouble("latitude", 0.0),
                                longitude = mObj.optDouble("longitude", 0.0)
                            )
                        )
                    }
                }
                // upsert 대신 전체 교체 — 서버 기준으로 마커 목록 동기화 (삭제된 마커 반영)
                GroupExerciseDataManager.updateCommunicationMarkers(receivedMarkers)

                // Without a participant array the handler ends after the marker sync, with no
                // change to join retries, members or locations.
                val participants = json.optJSONArray("participant") ?: return@subscribe
                val members = mutableListOf<GroupExerciseDataManager.GroupExerciseLocation>()
                val memberList = mutableListOf<GroupExerciseDataManager.GroupExerciseMember>()

                // participant 배열에 내 memberNo가 있는지 확인한다. 확인되면 재시도 중단하고,
                // 없으면 join/req 재발행을 시작한다.
                val isConfirmed = (0 until participants.length()).any { i ->
                    participants.getJSONObject(i).optString("memberNo", "") == myMemberNo
                }
                // If the own member number is null, no entry can match. Retries then keep running
                // every 5 s until disconnect or reset.
                if (isConfirmed) stopJoinRetry() else startJoinRetry()

                for (i in 0 until participants.length()) {
                    val p = participants.getJSONObject(i)
                    val memberNo = p.optString("memberNo", "")
                    // Entries without a member number are skipped in both lists, but they still
                    // count in the confirmation check above.
                    if (memberNo.isEmpty()) continue

                    val profileImageUrl = if (p.has("profileImageUrl")) p.optString("profileImageUrl") else null
                    // Relative paths are prefixed with the media base URL. For example "/p/a.png"
                    // becomes mediaBaseUrl + "/p/a.png", while any value starting with "http" is
                    // kept as is.
                    val fullProfileImageUrl = if (profileImageUrl != null && !profileImageUrl.startsWith("http")) {
                        ServerConfig.mediaBaseUrl + profileImageUrl
                    } else {
                        profileImageUrl
                    }
                    // The same mapped status feeds both the location and the member entry; the
                    // null check in the TTS handler shows fromValue can return null.
                    val status = MessageType.fromValue(p.optString("status", ""))

                    members.add(
                        GroupExerciseDataManager.GroupExerciseLocation(
                            memberNo = memberNo,
                            latitude = p.optDouble("latitude", 0.0),
                            longitude = p.optDouble("longitude", 0.0),
                            heading = p.optDouble("heading", 0.0),
                            totalDistance = p.optDouble("totalDistance", 0.0),
                            realtimePace = p.optDouble("realtimePace", 0.0),
                            profileImageUrl = fullProfileImageUrl,
                            messageType = status
                        )
                    )

                    val nickname = p.optString("nickname", "")
                    memberList.add(
                        GroupExerciseDataManager.GroupExerciseMember(
                            memberNo = memberNo,
                            nickname = nickname,
                            profileImageUrl = fullProfileImageUrl,
                            isMe = memberNo == myMemberNo,
                            messageType = status
                        )
                    )
                }

                // 첫 위치 데이터 수신 시 세션 시작
                if (!GroupExerciseDataManager.isGroupExerciseActive.value && memberList.isNotEmpty()) {
                    // The session starts only once, on the first non-empty list while inactive.
                    // updateMembers then runs with the same list on that response too.
                    GroupExerciseDataManager.startSession(memberList)
                }

                GroupExerciseDataManager.updateMembers(memberList)
                // Members are updated before locations, so each location update arrives after the
                // member list for that response is in place.
                GroupExerciseDataManager.updateMemberLocations(members)
                Timber.tag("[Exercise]").d("[$TAG] 참가자 업데이트: ${members.size}명, status=${_channelStatus.value}")
            } catch (e: Exception) {
                Timber.tag("[Exercise]").d("[$TAG] 위치 응답 파싱 실패: ${e.message}")
            }
        }
    }

    /**
     * TTS 요청 발행
     * ttsType: TEAM → "team", PACE → "pace"
     */
    private fun publishTts(markerType: CommunicationCategory, messageType: MessageType) {
        // Logged before the guards, so calls that are then dropped for a missing channel or token
        // still show up in the log.
        Timber.tag("[Exercise]").d("[$TAG] publishTts 호출: markerType=${markerType.value}, messageType=${messageType.value}, channelId=${_channelId.value}")
        val channelId = _channelId.value ?: return
        val accessToken = JwtTokenManager.accessToken ?: return

        // Only TEAM and PACE map to a type; any other category returns without publishing or
        // toasting.
        val ttsType = when (markerType) {
            CommunicationCategory.TEAM -> "team"
            CommunicationCategory.PACE -> "pace"
            else -> return
        }

        val payload = JSONObject().apply {
            put("accessToken", accessToken)
            put("ttsType", ttsType)
            put("messageType", messageType.value)
        }

        val topic = MqttTopics.ttsReq(channelId)
        Timber.tag("[Exercise]").d("[$TAG] TTS 발행: topic=$topic, ttsType=$ttsType, messageType=${messageType.value}")
        MqttClient.publish(topic, payload)

        // 본인 토스트 이벤트 즉시 발행
        val myNickname = MemberManager.nickname ?: "나"
        // The own toast is emitted right after publish, without waiting for a server response or
        // checking the publish result.
        val myProfileUrl = MemberManager.userProfileUrl.value
        _ttsToastEvent.tryEmit(
            TtsToastEvent(
                nickname = myNickname,
                profileImageUrl = myProfileUrl,
                icon = messageType.icon,
                message = messageType.label
            )
        )
    }

    /**
     * TTS 응답 수신 구독
     * ttsUrl, memberNo, messageType 수신 → 음성 재생 및 토스트 이벤트 발행
     */
    private fun subscribeTtsTopic() {
        val channelId = _channelId.value ?: return
        val topic = MqttTopics.ttsRes(channelId)

        // A relative ttsUrl is prefixed with the media base URL, as with profile images. After
        // disconnectMqtt clears the helper, audio is skipped while the toast logic still runs.
        MqttClient.subscribe(topic) { payload ->
            Timber.tag("[Exercise]").d("[$TAG] TTS 응답 수신: $payload")
            try {
                val json = JSONObject(payload)

                // TTS 음성 URL 재생
                val ttsUrl = json.optString("ttsUrl", "")
                if (ttsUrl.isNotEmpty()) {
                    val fullUrl = if (!ttsUrl.startsWith("http")) {
                        ServerConfig.mediaBaseUrl + ttsUrl
                    } else {
                        ttsUrl
                    }
                    Timber.tag("[Exercise]").d("[$TAG] TTS 재생: $fullUrl")
                    ttsPlayHelper?.play(fullUrl)
                }

                // 토스트 이벤트 발행
                val memberNo = json.optString("memberNo", "")
                val messageTypeValue = json.optString("messageType", "")
                val messageType = MessageType.fromValue(messageTypeValue)
                // The toast needs a member number and a known message type. Audio playback above
                // does not depend on either.
                if (memberNo.isNotEmpty() && messageType != null) {
                    // Members come from the latest location response. An unknown member or an
                    // empty nickname falls back to showing the raw member number.
                    val member = GroupExerciseDataManager.members.value
                        .firstOrNull { it.memberNo == memberNo }
                    _ttsToastEvent.tryEmit(
                        TtsToastEvent(
                            nickname = member?.nickname?.ifEmpty { null } ?: memberNo,
                            profileImageUrl = member?.profileImageUrl,
                            icon = messageType.icon,
                            message = messageType.label
                        )
                    )
                }
            } catch (e: Exception) {
                Timber.tag("[Exercise]").d("[$TAG] TTS 응답 파싱 실패: ${e.message}")
            }
        }
    }

    /** 모든 상태 초기화 */
    fun reset() {
        // Does not stop the location loop or touch the scope. Called alone, it leaves the loop
        // running, but publishMyLocation returns early once the channel ID is null.
        stopJoinRetry()
        _channelId.value = null
        _leaderMemberNo.value = null
        _channelStatus.value = "wait"
        _heading.value = 0.0
        _myStatus.value = null
        locationPublishCount = 0
    }
}
