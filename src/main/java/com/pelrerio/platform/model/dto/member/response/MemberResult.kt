package com.pelrerio.platform.model.dto.member.response

/**
 * Every field but memberNo defaults to null, so a sparse payload still builds; memberNo defaults
 * to an empty string instead of null.
 */
data class MemberResult (
    val memberNo: String = "", // 고객번호
    val name: String? = null, // 이름
    val phoneNumber: String? = null, // 전화번호
    val email: String? = null, // 이메일
    val nickname: String? = null, // 닉네임
    val avatarImage: String? = null, // 아이콘 이미지
    val avatarImagePath: String? = null, // 아이콘 이미지 경로
    val joinDate: String? = null, // 가입일
    val isWithdrawn: String? = null, // 탈퇴여부
    val withdrawnDatetime: String? = null, // 탈퇴일시
    val resAppSettingDto: AppSettingDto? = null // 앱 설정 정보
)
