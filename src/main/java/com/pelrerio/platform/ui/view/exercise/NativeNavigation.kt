package com.pelrerio.platform.ui.view.exercise

import com.pelrerio.platform.PelreRioApp

import kotlinx.coroutines.delay

import org.json.JSONObject

// 잠시 대기한 뒤 WebView에 네이티브 이동 정보를 전달
internal suspend fun sendNativeNavigation(navData: JSONObject) {
    // Waits 300 ms before emitting, so the WebView gets the navigation data after that delay.
    delay(300)
    PelreRioApp.webViewCommandFlow.emit(
        PelreRioApp.WebViewCommand("onNativeNavigation", navData.toString())
    )
}
