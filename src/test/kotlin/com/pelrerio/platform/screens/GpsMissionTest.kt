package com.pelrerio.platform.screens

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.naver.maps.geometry.LatLng
import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.standin.ServerStandIn
import java.net.URI
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GpsMissionTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = ServerStandIn(URI(ServerConfig.apiBaseUrl).port)
    private val home = LatLng(37.5, 127.0)

    @After
    fun stop() = server.close()

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun outFortyMetresThenBackHomeIsAMissionSuccess() {
        server.addChallenge(ServerStandIn.Challenge("C1", home.latitude, home.longitude, 1, 40, 3, "1분 안에 40m 밖으로", "2분 안에 집으로"))
        val screens = NativeScreens(compose, server)
        screens.position = home
        screens.open("challenge-stepOut-mission", """{"challengeNo":"C1"}""")

        // Mission 1 after the countdown: a minute (mission1Value x 60) to get 40 m from home.
        assertTrue(screens.waitFor("00:5"))
        assertTrue(shows("1분 안에 40m 밖으로"))
        // Ten fixes, half a second apart, each 3 m further north.
        screens.walk(5.0) { it.north(3.0) } // 30 m
        assertFalse(shows("첫 번째 미션 성공!"))
        // Six more 3 m fixes take it from 30 m to 48 m, past the 40 m line.
        screens.walk(3.0) { it.north(3.0) } // 48 m
        assertTrue(screens.waitFor("첫 번째 미션 성공!"))
        assertTrue(shows("초 뒤 자동으로 시작돼요"))

        // Mission 2 at once: twice the time (x2 x 60) to get back within 25 m of home.
        compose.onNodeWithText("바로 시작").performClick()
        assertTrue(screens.waitFor("01:5"))
        assertTrue(shows("2분 안에 집으로"))
        // Six 3 m steps south bring it back to 30 m, still outside 25 m.
        screens.walk(3.0) { it.north(-3.0) } // 30 m
        assertFalse(shows("챌린지 미션 성공!"))
        // Four more steps: 30 m minus 12 m.
        screens.walk(2.0) { it.north(-3.0) } // 18 m
        assertTrue(screens.waitFor("챌린지 미션 성공!"))
        assertTrue(shows("1번째 미션까지 성공했어요"))

        compose.onNodeWithText("확인").performClick()
        assertTrue(screens.awaitUntil { screens.page.lastScript?.contains("\"isChallenge\":true") == true })
        // single() fails unless exactly one exercise ended on the server.
        val exercise = server.endedExercises.single()
        assertTrue(screens.page.lastScript!!.contains(exercise.no))
        assertTrue(screens.awaitUntil { screens.activity.isFinishing })
    }
}
