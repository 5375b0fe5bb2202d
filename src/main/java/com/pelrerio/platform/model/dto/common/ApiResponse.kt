package com.pelrerio.platform.model.dto.common

/**
 * 공통 응답 구조를 나타내는 인터페이스.
 * T는 result에 들어갈 데이터 타입입니다.
 */
interface ApiResponse<T> {
    /**
     * Every implementer must supply a non-null code; only message and result may be absent.
     */
    val code: Int
    val message: String?
    val result: T?
}
