/*
 * Runs the step-out challenge with the user standing 10 m from home, so the minute runs out. The
 * stop call fails while connections are dropped. After a retry, the failure screen shows the
 * reason and the distance still missing.
 */
package com.pelrerio.platform.rules

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.naver.maps.geometry.LatLng
import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.platform.screens.NativeScreens
import com.pelrerio.platform.screens.north
import com.pelrerio.standin.ServerStandIn
import java.net.URI
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GpsMissionTimeUpTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = ServerStandIn(URI(ServerConfig.apiBaseUrl).port)
    private val home = LatLng(37.5, 127.0)

    @After
    fun stop() = server.close()

    @Test
    fun notOutWithinTheMinuteFailsWithTheDistanceLeft() {
        server.addChallenge(ServerStandIn.Challenge("C1", home.latitude, home.longitude, 1, 40, 3, "1분 안에 40m 밖으로", "2분 안에 집으로"))
        val screens = NativeScreens(compose, server)
        // Starting 10 m north counts toward the 40 m, which is why 30 m is left.
        screens.position = home.north(10.0)
        screens.open("challenge-stepOut-mission", """{"challengeNo":"C1"}""")
        assertTrue(screens.waitFor("00:5"))
        // Out of reach of the server when time runs out: the stop call fails and can be retried.
        server.dropConnections = true
        // The wait is longer than the one-minute limit, so time runs out while the server is
        // unreachable.
        assertTrue(screens.waitFor("네트워크 오류", seconds = 70.0))
        server.dropConnections = false
        compose.onNodeWithText("재시도").performClick()
        assertTrue(screens.waitFor("챌린지 미션 실패"))
        // The text means "Couldn't get out within the time limit"; substring matching lets it sit
        // inside a longer line.
        compose.onNodeWithText("제한 시간 안에 밖으로 나가지 못했어요", substring = true).assertExists()
        compose.onNodeWithText("30 m").assertExists() // 40 m less the 10 m already made
    }
}
