package com.pelrerio.platform.activity

import com.pelrerio.platform.ui.components.DialogData
import com.pelrerio.platform.ui.components.globalDialogState

/**
 * Shows the shared error dialog; confirming closes the activity instead of retrying.
 */
private fun showChallengeMissionRouteError(activity: NativeActivity) {
    globalDialogState.show(
        DialogData(
            title = "오류",
            message = "데이터를 불러오는데 실패했습니다.\n확인 후 다시 시도해주세요.",
            confirmText = "확인",
            onConfirm = { activity.closeActivity() }
        )
    )
}
