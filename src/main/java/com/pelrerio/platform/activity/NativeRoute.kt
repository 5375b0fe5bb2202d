/*
 * Maps an incoming route string onto one of five fixed navigation destinations, and falls back to
 * the exercise home route for anything it does not recognize.
 */
package com.pelrerio.platform.activity

sealed class NativeRoute(val route: String) {
    data object ExerciseHome : NativeRoute("exercise")
    data object ExerciseWorkout : NativeRoute("exercise-workingOut")
    data object GroupExerciseRunning : NativeRoute("groupExercise-running")
    data object ChallengeStartLocation : NativeRoute("challenge-stepOut-startLocation")
    data object ChallengeMission : NativeRoute("challenge-stepOut-mission")

    companion object {
        /**
         * Both the workout and countdown names resolve to the workout route, while null, empty or
         * unknown strings, e.g. "exercise-countDown2", return "exercise".
         */
        fun startDestination(route: String?): String = when (route) {
            "exercise-workingOut", "exercise-countDown" -> ExerciseWorkout.route
            GroupExerciseRunning.route -> GroupExerciseRunning.route
            ChallengeStartLocation.route -> ChallengeStartLocation.route
            ChallengeMission.route -> ChallengeMission.route
            else -> ExerciseHome.route
        }
    }
}
