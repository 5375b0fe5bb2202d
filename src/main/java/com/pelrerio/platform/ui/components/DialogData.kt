package com.pelrerio.platform.ui.components

import androidx.compose.ui.text.AnnotatedString

/**
 * descriptionAnnotated and description are both optional; description defaults to empty rather
 * than null. message/annotatedMessage, confirmText, dismissText and cancelText are the names most
 * callers use for the same slots; the confirm button shows only when it has a label.
 */
data class DialogData(
    val title: String,
    val description: String = "",
    val descriptionAnnotated: AnnotatedString? = null,
    val dismissButtonText: String? = null,
    val confirmButtonText: String = "",
    val onDismiss: (() -> Unit)? = null,
    val onConfirm: () -> Unit = {},
    val onRequestExit: (() -> Unit)? = null,
    val message: String = description,
    val annotatedMessage: AnnotatedString? = descriptionAnnotated,
    val confirmText: String = confirmButtonText,
    val dismissText: String? = dismissButtonText,
    val cancelText: String? = null,
    val onCancel: (() -> Unit)? = onRequestExit
)
