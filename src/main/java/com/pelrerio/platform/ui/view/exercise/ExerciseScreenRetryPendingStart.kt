/*
 * Fetches the shared ExerciseManager and asks it to retry any pending start.
 */
package com.pelrerio.platform.ui.view.exercise

import com.pelrerio.platform.manager.ExerciseManager

suspend fun retryPendingStart() {
    val exerciseManager = ExerciseManager.getInstance()
    exerciseManager.retryPendingStartIfNeeded()
}
