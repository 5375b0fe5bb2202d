/*
 * Copies the user agent string resource into Constants.USER_AGENT_STR when initialize is called.
 */
package com.dortalor.basic2.lib

import android.content.Context
import com.dortalor.basic2.R
import com.dortalor.basic2.utils.Constants
import kotlin.jvm.JvmStatic

object Basic2 {
    @JvmStatic
    fun initialize(context: Context) {
        Constants.USER_AGENT_STR = context.getString(R.string.user_agent)
    }
}
