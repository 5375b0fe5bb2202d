package com.dortalor.basic2.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.annotation.Keep
import kotlin.jvm.JvmStatic

@Keep
object CommonUtils {
    /**
     * The content view of the Activity behind this context, or null when the context has none.
     */
    @JvmStatic
    fun getRootView(context: Context): View? {
        var current: Context? = context
        while (current is ContextWrapper && current !is Activity) current = current.baseContext
        return (current as? Activity)?.findViewById(android.R.id.content)
    }
}
