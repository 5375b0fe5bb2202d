// Stand-in for the Samsung Health data SDK (not served by any registry here): checks that a
// request that shows UI got a usable activity.
package com.samsung.android.sdk.health.data.internal

import android.app.Activity

internal object ActivityGuard {
    fun checkArgument(activity: Activity?) {
        require(activity != null) { "activity is null" }
    }

    fun checkActivity(activity: Activity) {
        check(!activity.isFinishing && !activity.isDestroyed) { "activity is finishing or destroyed" }
    }
}
