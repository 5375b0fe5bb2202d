/*
 * Commands a caller can request, carried by ExerciseInput.ActionRequested.
 */
package com.pelrerio.platform.service

enum class ExerciseAction {
    START,
    PAUSE,
    RESUME
}
