package com.pelrerio.platform.viewmodel

/**
 * GPS 미션 종료 성공 시 전달받은 onSuccess 콜백을 실행하는 함수형 람다
 *
 * 매개변수:
 * - onSuccess: 종료 성공 후 실행할 콜백
 */
val StopGpsMissionSuccessAction: suspend ((() -> Unit) -> Unit) = { onSuccess ->
    onSuccess()
}
