/*
 * Checks that the challenge start-location screen lets the user start only close to home. Standing
 * 60 m north, the start button stays disabled and a toast says why. Back at 12 m the button turns
 * on, and pressing it leads to the mission countdown. The challenge comes from the server object
 * on the API port, while NativeScreens plays the page, the map and the GPS.
 */
package com.pelrerio.platform.screens

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.naver.maps.geometry.LatLng
import com.naver.maps.map.overlay.CircleOverlay
import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.platform.ui.components.globalToastState
import com.pelrerio.standin.ServerStandIn
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChallengeStartLocationTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Listens on the port of ServerConfig.apiBaseUrl, so the app's own API calls reach it. It is
     * closed after each test.
     */
    private val server = ServerStandIn(URI(ServerConfig.apiBaseUrl).port)
    private val home = LatLng(37.5, 127.0)

    @After
    fun stop() = server.close()

    @Test
    fun startOpensOnlyInsideTheBlueCircleAroundHome() {
        // The 40 given here comes back below as the 40 m mission circle's radius.
        server.addChallenge(ServerStandIn.Challenge("C1", home.latitude, home.longitude, 1, 40, 3, "1분 안에 40m 밖으로", "2분 안에 집으로"))
        val screens = NativeScreens(compose, server)
        // At 60 m the user is outside both the 40 m circle and the 25 m circle.
        screens.position = home.north(60.0)
        screens.open("challenge-stepOut-startLocation", """{"challengeNo":"C1"}""")
        assertTrue(screens.waitFor("1분 안에 40m 밖으로"))
        compose.onNodeWithText("MISSION 1").assertExists()

        // The mission area (40 m) and the 25 m start circle are drawn around home.
        val circles = screens.map.overlays.filterIsInstance<CircleOverlay>()
        assertEquals(listOf(40.0, 25.0), circles.map { it.radius })
        assertTrue(circles.all { it.center == home })
        screens.walk(2.0)
        compose.onNodeWithText("챌린지 시작하기").assertIsNotEnabled()
        assertEquals("파란색 원 안으로 들어와야 챌린지 시작이 가능해요", globalToastState.currentData?.message)

        // 8 fixes, each 6 m south, take the position from 60 m to 12 m north of home, inside the
        // 25 m circle.
        screens.walk(4.0) { it.north(-6.0) } // 12 m from home
        // The warm GPS reports about every 5 s, so stay there until the screen has a fix inside.
        val start = compose.onNodeWithText("챌린지 시작하기")
        // runCatching turns a failed assertion into false, so awaitUntil keeps walking in place
        // until the button turns on.
        assertTrue(screens.awaitUntil { runCatching { start.assertIsEnabled() }.isSuccess })
        start.performClick()
        assertTrue(screens.waitFor("00:00")) // the mission screen, under its countdown
    }
}
