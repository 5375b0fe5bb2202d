package com.dortalor.basic2.utils

import androidx.annotation.Keep

@Keep
object Constants {
    /**
     * Mutable so Basic2.initialize can replace it with the user_agent string resource.
     */
    var USER_AGENT_STR = "AndroidApp"

    // Packages that may be launched from the app
    val allowedPackages = listOf(
        "com.pelrerio.app"
    )

    const val LOG_TAG = "###"
    const val REQUEST_CODE_FILE = 10010;
}
