/*
 * Holds one app version record returned by an update check, read by Gson from JSON keys identical
 * to the property names.
 */
package com.pelrerio.platform.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor; keys absent from
 * the JSON keep these defaults, for example isForceUpdate and isPopup stay the string "N".
 */
data class UpdateResult(
    @SerializedName("appNo")
    val appNo: Int = 0,

    @SerializedName("appVersion")
    val appVersion: String = "",

    @SerializedName("platformDiv")
    val platformDiv: String? = null,

    @SerializedName("platformName")
    val platformName: String? = null,

    @SerializedName("isForceUpdate")
    val isForceUpdate: String = "N",

    @SerializedName("updateMessage")
    val updateMessage: String? = null,

    @SerializedName("isPopup")
    val isPopup: String = "N",

    @SerializedName("registerCode")
    val registerCode: String? = null,

    @SerializedName("registDatetime")
    val registDatetime: String? = null,

    @SerializedName("modifierCode")
    val modifierCode: String? = null,

    @SerializedName("modifierDatetime")
    val modifierDatetime: String? = null
)
