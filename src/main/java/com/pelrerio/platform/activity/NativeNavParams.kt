/*
 * Bundles nine nullable navigation values; as a data class it gets value equality, copy and
 * destructuring.
 */
package com.pelrerio.platform.activity

data class NativeNavParams(
    val channelId: String?,
    val challengeNo: String?,
    val exerciseCategory: String?,
    val missionTime: Double?,
    val missionValue: Double?,
    val gender: String?,
    val weight: Double?,
    val height: Double?,
    val leaderMemberNo: String?,
)
