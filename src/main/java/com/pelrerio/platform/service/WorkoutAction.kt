package com.pelrerio.platform.service

/**
 * 포그라운드 서비스 액션
 */
enum class WorkoutAction {
    /**
     * Actions are sent as intent actions to the workout foreground service.
     */
    START,      // 운동 시작
    PAUSE,      // 운동 일시정지
    RESUME,     // 운동 재개
    STOP,       // 운동 종료
    END_TTS,    // TTS 종료
    TEST_TTS,    // TTS 테스트
    PERIODIC_SYNC // 주기적 동기화
}
