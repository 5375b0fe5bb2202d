/*
 * Emits an onNativeNavigation command, with the already single-quoted argument 'mypage-alarm',
 * into PelreRioApp's web view command flow.
 */
package com.pelrerio.platform.ui.view.exercise

import com.pelrerio.platform.PelreRioApp

suspend fun emitMypageAlarmNavigation() {
    PelreRioApp.webViewCommandFlow.emit(
        PelreRioApp.WebViewCommand(
            "onNativeNavigation",
            "'mypage-alarm'"
        )
    )
}
