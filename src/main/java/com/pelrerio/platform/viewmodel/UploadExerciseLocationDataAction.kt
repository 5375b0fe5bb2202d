package com.pelrerio.platform.viewmodel

import android.content.Context

import com.pelrerio.platform.manager.ExerciseDataUploader

/**
 * 운동 위치 데이터를 업로드하는 함수형 람다
 *
 * ExerciseDataUploader.uploadAllExerciseLocationData()를 호출하여
 * 저장된 모든 운동 위치 데이터를 업로드합니다.
 *
 * 매개변수:
 * - context: 업로드에 사용할 Context
 */
val UploadExerciseLocationDataAction: suspend ((Context) -> Unit) = { context: Context ->
    ExerciseDataUploader.uploadAllExerciseLocationData(context)
}
