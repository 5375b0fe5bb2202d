/*
 * Hands exercise location upload to ExerciseDataUploader, suspending until it returns.
 */
package com.pelrerio.platform.activity

import android.content.Context
import com.pelrerio.platform.manager.ExerciseDataUploader

/**
 * location upload.
 */
private suspend fun uploadLocationData(context: Context?) {
    // A null context throws NullPointerException here.
    ExerciseDataUploader.uploadAllExerciseLocationData(context!!)
}
