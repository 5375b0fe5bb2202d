/*
 * Hands a picker dialog's Done click, with its up to three NumberPickers, the dialog, the stored
 * value and optional WebView, to WebAppCommandsManager.
 */
package com.pelrerio.platform.impl

import android.app.Dialog
import android.view.View
import android.webkit.WebView
import android.widget.NumberPicker

/**
 * 피커 Done 버튼 클릭 리스너
 */
class PickerConfirmClickListener(
    private val firstPicker: NumberPicker,
    private val secondPicker: NumberPicker?,
    private val thirdPicker: NumberPicker?,
    private val dialog: Dialog,
    private val value: String,
    private val webView: WebView?
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The clicked view is passed along too; second and third pickers may be null.
        WebAppCommandsManager.onPickerConfirm(firstPicker, secondPicker, thirdPicker, dialog, value, webView, v)
    }
}
