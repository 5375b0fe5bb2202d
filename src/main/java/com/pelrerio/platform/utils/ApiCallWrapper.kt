package com.pelrerio.platform.utils

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrerio.platform.model.dto.common.ApiResponse
import com.pelrerio.platform.ui.components.DialogData
import com.pelrerio.platform.ui.components.globalDialogState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

/** API 호출을 위한 API 응답 처리 및 에러 처리를 공통화한 래퍼 함수 */
fun <T> ViewModel.apiCall(
    onError: (suspend () -> Unit)? = null,
    onSuccess: (suspend (T?) -> Unit)? = null,
    onFinally: (() -> Unit)? = null,
    block: suspend () -> ApiResponse<T>
) {
    // Runs in viewModelScope, so a pending call and its callbacks are cancelled when the ViewModel
    // is cleared.
    viewModelScope.apiCall(onError, onSuccess, onFinally, block)
}

fun <T> CoroutineScope.apiCall(
    onError: (suspend () -> Unit)? = null,
    onSuccess: (suspend (T?) -> Unit)? = null,
    onFinally: (() -> Unit)? = null,
    block: suspend () -> ApiResponse<T>
) {
    // Returns at once without waiting, and callbacks run later inside the launched coroutine.
    launch {
        // API 호출 및 응답 처리
        try {
            val response = block()
            // Exceptions thrown by onSuccess or onError also fall into the generic catch below and
            // can show the network error dialog.
            handleResponse(response, onSuccess, onError)
        } catch (e: CancellationException) {
            // 코루틴이 취소된 경우 에러 팝업을 띄우지 않고 상위로 전파
            throw e
        } catch (e: Exception) {
            // 네트워크 에러 및 예외 처리
            Timber.tag("[Network]").d("API 호출 오류: ${e.message}")
            // A caller-supplied onError replaces the default dialog entirely rather than adding to
            // it.
            if (onError != null) {
                onError()
            } else {
                globalDialogState.show(
                    DialogData(
                        title = "네트워크 오류",
                        message =
                            "네트워크 연결 상태를 확인해주세요.\n" + "문제가 지속되면 고객센터로 문의 바랍니다.",
                        confirmButtonText = "확인",
                        onConfirm = {}
                    )
                )
            }
        } finally {
            // 성공/실패 여부와 상관없이 항상 실행되는 블록
            onFinally?.invoke()
        }
    }
}

/** API 응답 처리 함수 - 응답 코드에 따라 적절한 콜백 호출 */
private suspend fun <T> handleResponse(
    response: ApiResponse<T>,
    onSuccess: (suspend (T?) -> Unit)?,
    onError: (suspend () -> Unit)?
) {
    // Only 200, 400 and 500 trigger callbacks; other codes call neither onSuccess nor onError.
    when (response.code) {
        // HTTP 200 OK - API 호출 및 응답 모두 정상
        200 -> {
            // With no onSuccess the result is silently dropped.
            onSuccess?.invoke(response.result)
        }
        // HTTP 500 Internal Server Error - 서버 내부 오류
        500 -> {
            if (onError != null) {
                onError()
            } else {
                globalDialogState.show(
                    DialogData(
                        title = "오류",
                        message = "일시적인 오류로 접근할 수 없습니다.\n잠시 후 다시 시도해주세요.",
                        confirmButtonText = "확인",
                        onConfirm = {}
                    )
                )
            }
        }
        // HTTP 400 Bad Request
        400 -> {
            if (onError != null) {
                onError()
            } else {
                globalDialogState.show(
                    DialogData(
                        title = "안내",
                        message = response.message ?: "요청을 처리할 수 없습니다.",
                        confirmButtonText = "확인",
                        onConfirm = {}
                    )
                )
            }
        }
        else -> {
            // Other codes are only logged, and the user sees no dialog.
            Timber.tag("[Network]").d("Unhandled response code: ${response.code}")
        }
    }
}
