package com.pelrerio.platform.viewmodel

/**
 * 운동 상태(실행/일시정지)를 결합하는 함수형 람다
 *
 * 달리기 중 조건: isRunning == true && isPaused == false
 */
val ObserveExerciseRunningCombiner: suspend ((Boolean, Boolean) -> Boolean) = { isRunning, isPaused ->
    when {
        // A paused run counts as not running even when isRunning is true; only true/false yields
        // true.
        isRunning && !isPaused -> true
        else -> false
    }
}
