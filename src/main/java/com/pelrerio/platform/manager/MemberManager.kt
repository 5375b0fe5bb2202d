/*
 * Keeps the current member's profile as app-wide state. fetchMemberProfile loads it on a
 * background scope, copies its fields into properties that only this object can set, and publishes
 * the full avatar URL through a StateFlow for observers. clear resets all four values.
 */
package com.pelrerio.platform.manager

import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.platform.repository.MemberRepository
import com.pelrerio.platform.utils.SentryUtils
import com.pelrerio.platform.utils.apiCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object MemberManager {
    /**
     * SupervisorJob means one failed child does not cancel the scope, so later fetches can still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 사용자 멤버 정보
    var memberNo: String? = null
        private set
    var nickname: String? = null
        private set

    private val _userProfileUrl = MutableStateFlow<String?>(null)
    val userProfileUrl: StateFlow<String?> = _userProfileUrl

    var avatarImagePath: String? = null
        private set

    fun fetchMemberProfile() {
        scope.apiCall(
            onSuccess = { result ->
                result?.let {
                    // 프로필 이미지 URL 설정
                    _userProfileUrl.value = it.avatarImagePath?.let {
                        ServerConfig.imageBaseUrl + it
                    }

                    memberNo = it.memberNo
                    nickname = it.nickname
                    avatarImagePath = it.avatarImagePath

                    it.memberNo?.let { memberNo ->
                        SentryUtils.setUser(memberNo)
                    }
                }
            }
        ) {
            MemberRepository.getMember()
        }
    }

    fun clear() {
        memberNo = null
        nickname = null
        avatarImagePath = null
        _userProfileUrl.value = null
    }
}
