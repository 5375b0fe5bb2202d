/*
 * Runs a free workout from start to end. It starts on the exercise screen, moves about 48 m north
 * with a pause in the middle, then confirms the end. Afterwards it checks what reached the server:
 * the end figures, the END announcement request and the uploaded session file. It also checks the
 * script handed to the page that points at the detail screen.
 */
package com.pelrerio.platform.screens

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.standin.ServerStandIn
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExerciseWorkoutTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = ServerStandIn(URI(ServerConfig.apiBaseUrl).port)

    @After
    fun stop() = server.close()

    @Test
    fun workoutFromHomeStartsPausesAndEndsOnTheDetailPage() {
        val screens = NativeScreens(compose, server)
        screens.open("exercise")
        screens.walk(1.0)
        compose.onNodeWithText("운동 시작").performClick()
        assertTrue(screens.waitFor("거리")) // after the countdown, the start call and tracking
        screens.altitude = 40.0 // the route's low point; it ends higher up
        // 30 fixes 1.5 m apart give about 45 m over 15 s, all at 40 m altitude.
        screens.walk(15.0) { it.north(1.5) }
        compose.onNodeWithContentDescription("일시정지").performClick()
        // Fixes during the pause stay on one spot.
        screens.walk(1.0)
        compose.onNodeWithContentDescription("재개").performClick()
        screens.altitude = 45.0
        // Two more fixes add 3 m, about 48 m in all. That passes the 10 m save threshold but falls
        // short of the 100 m needed for a valid workout.
        screens.walk(1.0) { it.north(1.5) }

        compose.onNodeWithContentDescription("종료").performClick()
        // Saveable (10 s and 10 m) but short of a valid workout (1 min and 100 m).
        compose.onNodeWithText("운동을 종료할까요?").assertExists()
        compose.onNodeWithText("종료").performClick()
        // The script given to the page must name the detail route; below it is also checked for
        // the new exercise number.
        assertTrue(screens.awaitUntil { screens.page.lastScript?.contains("exercise-complete-detail-id") == true })
        assertTrue(screens.awaitUntil { screens.activity.isFinishing })
        // single() also asserts that exactly one end call was made.
        val ended = server.endedExercises.single()
        assertTrue(screens.page.lastScript!!.contains(ended.no))
        assertTrue(ended.end!!.get("totalDistance").asInt >= 10)
        // The lowest altitude must be exactly the 40 m reported before the climb, not the later 45
        // m.
        assertEquals(40.0, ended.end!!.get("lowestAltitude").asDouble, 0.0)
        // The end announcement is asked for with the session's final figures.
        fun isEnd(request: com.google.gson.JsonObject) = request.get("ttsType").asString == "END"
        assertTrue(screens.awaitUntil { server.ttsRequests.any(::isEnd) })
        val endTts = server.ttsRequests.single(::isEnd)
        assertTrue(endTts.get("totalDistance").asDouble >= 10 && endTts.get("totalDuration").asInt > 0)
        // Waits until some upload carries an entry named after the exercise number with .json.
        assertTrue(screens.page.awaitUntil { server.uploads.any { it.entries.containsKey("${ended.no}.json") } })
    }
}
