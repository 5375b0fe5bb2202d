package com.pelrerio.platform.model.groupexercise

// 지도에 표시되는 커뮤니케이션 마커
data class CommunicationMarker(
    val markerId: String = "",
    val memberNo: String,
    val markerType: String, // 원본 메시지 타입
    val latitude: Double,
    val longitude: Double,
)
