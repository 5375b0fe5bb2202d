package com.pelrerio.platform.ui.components

import androidx.compose.ui.text.AnnotatedString

/**
 * descriptionAnnotated and description are both optional; description defaults to empty rather
 * than null.
 */
data class DialogData(
    val title: String,
    val description: String = "",
    val descriptionAnnotated: AnnotatedString? = null,
    val dismissButtonText: String? = null,
    val confirmButtonText: String,
    val onDismiss: (() -> Unit)? = null,
    val onConfirm: () -> Unit,
    val onRequestExit: (() -> Unit)? = null
)
