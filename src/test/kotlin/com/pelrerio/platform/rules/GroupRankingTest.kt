/*
 * Checks how GroupExerciseDataManager ranks session members. Each member takes the totalDistance
 * of its latest location, a member without one counts as 0, and rank follows distance from longest
 * to shortest.
 */
package com.pelrerio.platform.rules

import com.pelrerio.platform.manager.GroupExerciseDataManager
import com.pelrerio.platform.manager.GroupExerciseDataManager.GroupExerciseLocation
import com.pelrerio.platform.manager.GroupExerciseDataManager.GroupExerciseMember
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class GroupRankingTest {
    @After
    fun stop() = GroupExerciseDataManager.stopSession()

    @Test
    fun runnersRankByDistanceAndThoseWithoutALocationComeLast() {
        GroupExerciseDataManager.startSession(listOf(GroupExerciseMember("a"), GroupExerciseMember("me", isMe = true), GroupExerciseMember("c")))
        GroupExerciseDataManager.updateMemberLocations(listOf(
            GroupExerciseLocation("me", totalDistance = 1200.0, realtimePace = 6.0),
            GroupExerciseLocation("c", totalDistance = 1500.0),
        ))
        val rankings = GroupExerciseDataManager.rankings.value
        // Trace: c at 1500 ranks 1, me at 1200 ranks 2, and a, with no location, ranks 3 at 0.0.
        assertEquals(listOf("c" to 1, "me" to 2, "a" to 3), rankings.map { it.memberNo to it.rank })
        assertEquals(0.0, rankings.last().totalDistance, 0.0)
        assertEquals(true, rankings[1].isMe)

        // A later update replaces every location: a runner missing from it drops to distance 0.
        GroupExerciseDataManager.updateMemberLocations(listOf(GroupExerciseLocation("a", totalDistance = 100.0)))
        // a now leads with 100, while me and c both sit at 0 and keep their startSession order.
        assertEquals(listOf("a", "me", "c"), GroupExerciseDataManager.rankings.value.map { it.memberNo })
    }
}
