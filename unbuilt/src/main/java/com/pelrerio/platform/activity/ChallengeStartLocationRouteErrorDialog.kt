package com.pelrerio.platform.activity

import com.pelrerio.platform.ui.components.DialogData
import com.pelrerio.platform.ui.components.globalDialogState

/**
 * Global error dialog for failed data loading; confirming closes the activity.
 */
private fun showChallengeStartLocationRouteError(activity: NativeActivity) {
    // The dialog lives in global state, so it appears over whatever screen is showing.
    globalDialogState.show(
        DialogData(
            title = "오류",
            message = "데이터를 불러오는데 실패했습니다.\n확인 후 다시 시도해주세요.",
            confirmText = "확인",
            onConfirm = { activity.closeActivity() }
        )
    )
}
