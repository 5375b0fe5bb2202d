/*
 * Lists the 21 concrete group-exercise messages, each tied to one CommunicationCategory, a
 * map-marker icon path and a button label. The STATUS group has six entries and TEAM, PACE and
 * ALERT have five each. Lookups scan entries in declaration order, so getByCategory's output order
 * matches the order of the declarations below.
 */
package com.pelrerio.platform.model.groupexercise

// 2단계: 21개의 구체적 메시지 타입
enum class MessageType(
    val value: String,
    val category: CommunicationCategory,
    val icon: String, // 지도 마커용 아이콘
    val label: String, // 메시지 버튼용 라벨
) {
    // 개인상태 (P) - 6개
    TIRED("tired", CommunicationCategory.STATUS, "image/groupExercise/personal_status_1.png", "힘들어"),
    /**
     * The value strings are distinct across all entries, so a value identifies exactly one type;
     * the label is only display text and is not used for lookup.
     */
    GOOD("good", CommunicationCategory.STATUS, "image/groupExercise/personal_status_2.png", "컨디션 좋음"),
    SLOW("slow", CommunicationCategory.STATUS, "image/groupExercise/personal_status_3.png", "천천히"),
    SPRINT("sprint", CommunicationCategory.STATUS, "image/groupExercise/personal_status_4.png", "스퍼트"),
    DRINK("drink", CommunicationCategory.STATUS, "image/groupExercise/personal_status_5.png", "물 마시는 중"),
    STOP("stop", CommunicationCategory.STATUS, "image/groupExercise/personal_status_6.png", "잠깐 멈춤"),

    // 팀플레이 (T) - 5개
    GO_GO("go_go", CommunicationCategory.TEAM, "image/groupExercise/team_play_1.png", "계속 가!"),
    PUSH("push", CommunicationCategory.TEAM, "image/groupExercise/team_play_2.png", "같이 밀자!"),
    MATCH_PACE("match_pace", CommunicationCategory.TEAM, "image/groupExercise/team_play_3.png", "속도 맞춰!"),
    FOLLOW_ME("follow_me", CommunicationCategory.TEAM, "image/groupExercise/team_play_4.png", "나 따라와!"),
    ALMOST_DONE("almost_done", CommunicationCategory.TEAM, "image/groupExercise/team_play_5.png", "조금만 더!"),

    // 페이스조절 (F) - 5개
    SPEED_UP("speed_up", CommunicationCategory.PACE, "image/groupExercise/pace_1.png", "속도 올리자"),
    SLOW_DOWN("slow_down", CommunicationCategory.PACE, "image/groupExercise/pace_2.png", "속도 줄이자"),
    RUN_NOW("run_now", CommunicationCategory.PACE, "image/groupExercise/pace_3.png", "치고 나가!"),
    SAVE_ENERGY("save_energy", CommunicationCategory.PACE, "image/groupExercise/pace_4.png", "체력 아끼자"),
    MEET_HERE("meet_here", CommunicationCategory.PACE, "image/groupExercise/pace_5.png", "여기서 모이자"),

    // 안전메시지 (S) - 5개
    DANGER("danger", CommunicationCategory.ALERT, "image/groupExercise/safy_1.png", "위험 구간"),
    OBSTACLE("obstacle", CommunicationCategory.ALERT, "image/groupExercise/safy_2.png", "장애물 있음"),
    BAD_WEATHER("bad_weather", CommunicationCategory.ALERT, "image/groupExercise/safy_3.png", "날씨 안 좋음"),
    SOS("sos", CommunicationCategory.ALERT, "image/groupExercise/safy_4.png", "도움 필요"),
    CHECK_POSITION("check_position", CommunicationCategory.ALERT, "image/groupExercise/safy_5.png", "위치 확인"),
    /**
     * New entries must set a category, because getByCategory groups entries only by that field.
     */
    ;

    companion object {
        /**
         * Linear search for an exact value match; unknown or differently cased strings such as
         * "SOS" return null rather than throwing.
         */
        fun fromValue(value: String): MessageType? = entries.find { it.value == value }

        /**
         * Keeps declaration order; for example, TEAM yields GO_GO, PUSH, MATCH_PACE, FOLLOW_ME and
         * ALMOST_DONE, and every category returns a non-empty list.
         */
        fun getByCategory(category: CommunicationCategory): List<MessageType> = entries.filter { it.category == category }
    }
}
