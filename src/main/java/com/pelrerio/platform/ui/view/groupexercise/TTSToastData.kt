/*
 * Holds one toast's values; only the profile image URL may be null.
 */
package com.pelrerio.platform.ui.view.groupexercise

data class TTSToastData(
    val nickname: String,
    val profileImageUrl: String?,
    val icon: String,
    val message: String,
)
