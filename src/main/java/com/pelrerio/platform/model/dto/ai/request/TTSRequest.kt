/*
 * Describes one text-to-speech request as a data object whose properties Gson maps to JSON keys.
 * Only ttsType must be given; the exercise identifiers, workout totals, paces, speeds, cadence,
 * calories and GPS position are all optional and default to null, so a caller passes only the
 * values it has.
 */
package com.pelrerio.platform.model.dto.ai.request

import com.google.gson.annotations.SerializedName

data class TTSRequest(
    // 必填参数
    @SerializedName("ttsType")
    val ttsType: String,
    
    @SerializedName("exerciseNo")
    val exerciseNo: String? = null,
    
    @SerializedName("exerciseType")
    val exerciseType: String? = null,
    
    @SerializedName("totalDuration")
    val totalDuration: Int? = null,
    
    @SerializedName("totalDistance")
    val totalDistance: Int? = null,
    
    @SerializedName("maxAltitude")
    val maxAltitude: Int? = null,
    
    @SerializedName("totalAscent")
    val totalAscent: Int? = null,
    
    @SerializedName("averagePace")
    val averagePace: Double? = null,
    
    @SerializedName("realtimePace")
    val realtimePace: Double? = null,
    
    @SerializedName("averageSpeed")
    val averageSpeed: Double? = null,
    
    @SerializedName("remainTime")
    val remainTime: Int? = null,
    
    @SerializedName("maxSpeed")
    val maxSpeed: Double? = null,
    
    @SerializedName("maxPace")
    val maxPace: Double? = null,
    
    @SerializedName("averageAscent")
    val averageAscent: Double? = null,
    
    @SerializedName("cadence")
    val cadence: Int? = null, // 步频
    
    @SerializedName("kilocalories")
    val kilocalories: Int? = null, // 热量（千卡）
    
    @SerializedName("altitude")
    val altitude: Double? = null, // 海拔
    
    @SerializedName("latitude")
    val latitude: Double? = null, // 纬度
    
    @SerializedName("longitude")
    val longitude: Double? = null // 经度
)
