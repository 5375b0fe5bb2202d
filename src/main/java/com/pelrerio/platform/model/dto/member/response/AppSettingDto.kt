/*
 * Holds two push-notification flags as nullable strings, defaulting to null.
 */
package com.pelrerio.platform.model.dto.member.response

data class AppSettingDto(
    val isPush: String? = null,
    val isPushMarketing: String? = null
)
