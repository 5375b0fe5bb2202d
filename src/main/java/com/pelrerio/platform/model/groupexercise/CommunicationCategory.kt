/*
 * Defines the four top-level message groups, each with a wire value, a display label and a
 * one-letter marker label.
 */
package com.pelrerio.platform.model.groupexercise

// 1단계: 4개의 큰 분류
enum class CommunicationCategory(
    val value: String,
    val label: String,
    val shortLabel: String, // 마커용 짧은 라벨
) {
    STATUS("status", "개인상태", "P"),
    TEAM("team", "팀플레이", "T"),
    PACE("pace", "페이스조절", "F"),
    ALERT("emergency", "안전메시지", "S"),
    ;

    companion object {
        /**
         * Exact, case-sensitive match on value, so "alert" returns null because ALERT's wire value
         * is "emergency".
         */
        fun fromValue(value: String): CommunicationCategory? = entries.find { it.value == value }
    }
}
