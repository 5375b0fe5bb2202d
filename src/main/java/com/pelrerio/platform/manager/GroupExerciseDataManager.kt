/*
 * Keeps the state of a group run in one process-wide object, exposing each piece as a read-only
 * StateFlow backed by a private MutableStateFlow. startSession seeds members and a placeholder
 * ranking and then raises the active flag, while stopSession clears every flow. Location updates
 * replace the whole location map and immediately rebuild rankings from the current member list, so
 * members should be set before locations arrive. Communication markers are kept apart from members
 * and locations and are keyed by markerId.
 */
package com.pelrerio.platform.manager

import com.pelrerio.platform.model.groupexercise.CommunicationMarker
import com.pelrerio.platform.model.groupexercise.MessageType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

/** 같이 뛰기 세션 상태를 중앙에서 관리하는 싱글톤.
 *
 *  멤버 위치/순위/소통 마커 데이터를 하나의 소스로 제공.
 */
object GroupExerciseDataManager {
    private const val TAG = "GroupExerciseDataManager"

    /** 그룹 러닝 세션 활성 상태 */
    private val _isGroupExerciseActive = MutableStateFlow(false)
    /**
     * Raised by startSession or ensureActive and lowered only by stopSession.
     */
    val isGroupExerciseActive: StateFlow<Boolean> = _isGroupExerciseActive.asStateFlow()

    /** 그룹 멤버 목록 */
    data class GroupExerciseMember(
        val memberNo: String,
        val nickname: String = "",
        val profileImageUrl: String? = null,
        val isMe: Boolean = false,
        val messageType: MessageType? = null,
    )

    /**
     * Member order sets the initial ranking in startSession and breaks ties between equal
     * distances in updateRankings.
     */
    private val _members = MutableStateFlow<List<GroupExerciseMember>>(emptyList())
    val members: StateFlow<List<GroupExerciseMember>> = _members.asStateFlow()

    /** 참여자 최신 위치 */
    data class GroupExerciseLocation(
        val memberNo: String,
        val latitude: Double = 0.0,
        val longitude: Double = 0.0,
        val heading: Double = 0.0,
        val totalDistance: Double = 0.0,
        val realtimePace: Double = 0.0,
        val profileImageUrl: String? = null,
        val messageType: MessageType? = null,
        val updatedAt: Long = System.currentTimeMillis(),
    )

    /**
     * Keyed by memberNo. Entries whose number is not in members are kept but ignored when ranking.
     */
    private val _locations = MutableStateFlow<Map<String, GroupExerciseLocation>>(emptyMap())
    val locations: StateFlow<Map<String, GroupExerciseLocation>> = _locations.asStateFlow()

    /** 실시간 순위 (현재 거리 기준 정렬) */
    data class GroupExerciseRanking(
        val rank: Int,
        val memberNo: String,
        val nickname: String = "",
        val profileImageUrl: String? = null,
        val totalDistance: Double = 0.0,
        val realtimePace: Double = 0.0,
        val isMe: Boolean = false,
    )

    private val _rankings = MutableStateFlow<List<GroupExerciseRanking>>(emptyList())
    val rankings: StateFlow<List<GroupExerciseRanking>> = _rankings.asStateFlow()

    /** 소통 마커 목록 */
    private val _communicationMarkers = MutableStateFlow<List<CommunicationMarker>>(emptyList())
    val communicationMarkers: StateFlow<List<CommunicationMarker>> = _communicationMarkers.asStateFlow()

    /** isGroupExerciseActive를 강제 활성화 */
    fun ensureActive() {
        // Checking first means the log line is written only when the flag actually changes.
        // Members and rankings are left untouched.
        if (!_isGroupExerciseActive.value) {
            _isGroupExerciseActive.value = true
            Timber.tag("[Exercise]").d("[$TAG] isGroupExerciseActive 강제 활성화 (startSession 미완료 보완)")
        }
    }

    /** 그룹 러닝 세션 시작 */
    fun startSession(members: List<GroupExerciseMember>) {
        _members.value = members
        // Positions from an earlier session are dropped. Markers are not cleared here, only in
        // stopSession.
        _locations.value = emptyMap()
        // Before any location arrives, rank follows list order: members [A, B] become ranks 1 and
        // 2 with zero distance and pace.
        _rankings.value = members.mapIndexed { i, m ->
            GroupExerciseRanking(
                rank = i + 1,
                memberNo = m.memberNo,
                nickname = m.nickname,
                profileImageUrl = m.profileImageUrl,
                isMe = m.isMe,
            )
        }
        // The flag is raised after members and rankings are set, so collectors reacting to it
        // already see the seeded data.
        _isGroupExerciseActive.value = true
        Timber.tag("[Exercise]").d("[$TAG] 같이 뛰기 세션 시작: ${members.size}명 참여")
    }

    /** 멤버 목록 교체 */
    fun updateMembers(newMembers: List<GroupExerciseMember>) {
        // Rankings are not recomputed here. They pick up the new members on the next
        // updateMemberLocations.
        _members.value = newMembers
    }

    /** 그룹 러닝 세션 종료 */
    fun stopSession() {
        _isGroupExerciseActive.value = false
        _members.value = emptyList()
        _locations.value = emptyMap()
        _rankings.value = emptyList()
        _communicationMarkers.value = emptyList()
        Timber.tag("[Exercise]").d("[$TAG] 같이 뛰기 세션 종료")
    }

    /** 소통 마커 목록 갱신 */
    fun updateCommunicationMarkers(markers: List<CommunicationMarker>) {
        _communicationMarkers.value = markers
    }

    /** 소통 마커 추가/갱신 (markerId 기준) */
    fun upsertCommunicationMarker(marker: CommunicationMarker) {
        // Dropping any marker with the same markerId before appending keeps ids unique and moves
        // an updated marker to the end of the list.
        _communicationMarkers.value = _communicationMarkers.value
            .filter { it.markerId != marker.markerId } + marker
    }

    /** 소통 마커 삭제 */
    fun removeCommunicationMarker(markerId: String) {
        // An unknown markerId leaves the list contents unchanged.
        _communicationMarkers.value = _communicationMarkers.value
            .filter { it.markerId != markerId }
    }

    /** 위치 데이터 전체 업데이트 */
    fun updateMemberLocations(locationList: List<GroupExerciseLocation>) {
        // The map is replaced, not merged, so a member missing from locationList loses its
        // location. If a memberNo repeats, the last entry wins.
        _locations.value = locationList.associateBy { it.memberNo }
        updateRankings()
    }

    /** 위치 데이터 기반 순위 재계산 */
    private fun updateRankings() {
        val currentLocations = _locations.value
        val currentMembers = _members.value

        // Only current members are ranked. The sort is stable, so ties keep member order:
        // distances A=1.2, B=none, C=3.0 give C rank 1, A rank 2 and B rank 3.
        _rankings.value = currentMembers
            .map { member ->
                val location = currentLocations[member.memberNo]
                // A member without a location counts as 0.0 distance and 0.0 pace.
                GroupExerciseRanking(
                    rank = 0, // 정렬 후 재할당
                    memberNo = member.memberNo,
                    nickname = member.nickname,
                    profileImageUrl = member.profileImageUrl,
                    totalDistance = location?.totalDistance ?: 0.0,
                    realtimePace = location?.realtimePace ?: 0.0,
                    isMe = member.isMe,
                )
            }
            .sortedByDescending { it.totalDistance }
            .mapIndexed { index, ranking -> ranking.copy(rank = index + 1) }
    }
}
