package com.pelrerio.platform.rules

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.naver.maps.geometry.LatLng
import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.platform.screens.NativeScreens
import com.pelrerio.platform.screens.north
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
class GpsMissionNetworkTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = ServerStandIn(URI(ServerConfig.apiBaseUrl).port)
    private val home = LatLng(37.5, 127.0)

    @After
    fun stop() = server.close()

    @Test
    fun aFailedMissionEndOffersARetryAndAStopClosesWithoutAResult() {
        // The titles read "out 40 m within 1 minute" and "home within 2 minutes".
        server.addChallenge(ServerStandIn.Challenge("C1", home.latitude, home.longitude, 1, 40, 3, "1분 안에 40m 밖으로", "2분 안에 집으로"))
        val screens = NativeScreens(compose, server)
        screens.position = home
        screens.open("challenge-stepOut-mission", """{"challengeNo":"C1"}""")
        // Waits for the mission clock to show a reading that starts with 00:5.
        assertTrue(screens.waitFor("00:5"))

        // Out of reach of the server when mission 1 is done: the end call fails and can be retried.
        server.dropConnections = true
        // Each step moves the position 3 m north, so the walk crosses the 40 m line while requests
        // are dropped.
        screens.walk(8.0) { it.north(3.0) }
        assertTrue(screens.waitFor("네트워크 오류"))
        server.dropConnections = false
        compose.onNodeWithText("재시도").performClick()
        // The dialog text means "First mission success!", and "바로 시작" below means "Start now".
        assertTrue(screens.waitFor("첫 번째 미션 성공!"))
        compose.onNodeWithText("바로 시작").performClick()
        // Mission 2's clock reads 01:5x once it starts.
        assertTrue(screens.waitFor("01:5"))

        // Stopping asks first, then ends the mission on the server and closes with no result.
        compose.onNodeWithContentDescription("종료").performClick()
        compose.onNodeWithText("챌린지를 종료할까요?").assertExists()
        compose.onNodeWithText("종료").performClick()
        assertTrue(screens.awaitUntil { screens.activity.isFinishing })
        assertFalse(screens.page.lastScript.orEmpty().contains("exercise-complete-detail-id"))
    }
}
