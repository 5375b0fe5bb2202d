/*
 * Shows a single Compose-drawn toast over an activity by adding a ComposeView directly to the
 * window's decor view. Each call cancels the previous hide job and removes the previous view
 * before adding its own. A coroutine on the app scope later fades the view out, detaches it and
 * clears the shared state.
 */
package com.pelrerio.platform.utils

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelrerio.platform.PelreRioApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ToastUtils {
    /**
     * Kept between calls so the next call can detach the toast that is currently shown.
     */
    private var lastToastView: ComposeView? = null
    /**
     * Cancelled on the next call, because the view it would hide has already been removed by then.
     */
    private var toastJob: Job? = null

    fun showCustomToast(activity: Activity, message: String, duration: Long = 3000, top: Boolean = false) {
        // The cast requires the decor view to be a FrameLayout, which the gravity and margin
        // params below rely on.
        val rootView = activity.window.decorView as FrameLayout
        // 先取消上一个倒计时
        toastJob?.cancel()
        // 移除上一个 Toast
        if (lastToastView != null) {
            rootView.removeView(lastToastView)
        }
        val composeView = ComposeView(activity).apply {
            // Starts invisible so the fade-in below can animate it to full opacity over 200 ms.
            alpha = 0f // 初始透明
            setContent { CustomToastContent(message) }
            elevation = 8f
        }
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            // 根据 top 决定显示在顶部或底部，水平居中
            gravity = (if (top) Gravity.TOP else Gravity.BOTTOM) or Gravity.CENTER_HORIZONTAL
            // The conversion truncates, so at density 2.625, 100 dp gives 262.5 and becomes 262
            // px.
            val margin = 100.dpToPx(activity)
            setMargins(0, margin, 0, margin)
        }
        rootView.addView(composeView, params)
        lastToastView = composeView
        // 淡入动画
        composeView.animate().alpha(1f).setDuration(200).start()
        // 自动隐藏
        toastJob = PelreRioApp.appScope.launch(Dispatchers.Main) {
            // The delay counts from launch, so the 200 ms fade-in falls within the duration, and
            // the 300 ms fade-out comes after it.
            delay(duration)
            // 淡出动画
            composeView.animate().alpha(0f).setDuration(300).withEndAction {
                // Runs only after the fade-out ends, and resets the shared state so the next call
                // has nothing to remove.
                rootView.removeView(composeView)
                lastToastView = null
                toastJob = null
            }
        }
    }

    @Composable
    private fun CustomToastContent(text: String) {
        Box(
            modifier = Modifier
                .background(
                    color = Color(0xBF323232),
                    shape = MaterialTheme.shapes.medium
                )
                .padding(horizontal = 16.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = text,
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
        }
    }

    private fun Int.dpToPx(activity: Activity): Int {
        return (this * activity.resources.displayMetrics.density).toInt()
    }
}
