package com.samsung.android.sdk.health.data.helper

/**
 * A class that provides information about the SDK.
 */
public object SdkVersion {
    /**
     * Version code of the SDK.
     */
    @JvmStatic
    public val versionCode: Int
        get() = 12000

    /**
     * Version name of the SDK.
     */
    @JvmStatic
    public val versionName: String
        get() = "1.0.0-beta02"
}
