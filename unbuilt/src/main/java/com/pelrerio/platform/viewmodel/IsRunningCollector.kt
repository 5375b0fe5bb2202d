package com.pelrerio.platform.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * 운동 실행 상태를 수집하여 _isRunning StateFlow를 업데이트하는 함수형 람다
 */
val ChallengeViewModel.IsRunningCollector: FlowCollector<Boolean>
    get() = FlowCollector { isExerciseRunning ->
        _isRunning.value = isExerciseRunning
    }
