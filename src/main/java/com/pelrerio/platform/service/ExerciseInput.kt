/*
 * Event types for exercise handling: location fixes, heading values, time ticks and requested
 * actions. Because the class is sealed, a when over it can be exhaustive.
 */
package com.pelrerio.platform.service

import android.location.Location

sealed class ExerciseInput {

    data class LocationUpdate(
        val location: Location
    ) : ExerciseInput()

    data class HeadingUpdate(
        val heading: Float
    ) : ExerciseInput()

    data class Tick(
        val deltaMillis: Long
    ) : ExerciseInput()

    data class ActionRequested(
        val action: ExerciseAction,
        val extra: Any? = null
    ) : ExerciseInput()
}
