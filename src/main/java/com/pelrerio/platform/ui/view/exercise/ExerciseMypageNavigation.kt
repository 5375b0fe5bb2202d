/*
 * Emits an onNativeNavigation command, with the single-quoted argument 'mypage', into the same web
 * view command flow.
 */
package com.pelrerio.platform.ui.view.exercise

import com.pelrerio.platform.PelreRioApp

suspend fun emitMypageNavigation() {
    PelreRioApp.webViewCommandFlow.emit(
        PelreRioApp.WebViewCommand(
            "onNativeNavigation",
            "'mypage'"
        )
    )
}
