/*
 * Plays a group run in which the signed-in member is the leader: the service opens channel CH2 led
 * by m-1, a second runner joins over the broker, and the screen opens as m-1. The test checks that
 * location, cheer and marker messages reach the other runner, and that ending the run sends the
 * end command to it. It also checks that the leader's own exercise ends and is uploaded.
 */
package com.pelrerio.platform.screens

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.standin.GroupRunService
import com.pelrerio.standin.ServerStandIn
import java.net.URI
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class GroupLeaderTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = ServerStandIn(URI(ServerConfig.apiBaseUrl).port)
    private val service = GroupRunService(server, ServerConfig.mqttBrokerUrl)

    @After
    fun stop() {
        service.close()
        server.close()
    }

    @Test
    fun theLeaderStopsTheRunForEveryoneAndUploadsTheirOwn() {
        // The leader here must match leaderMemberNo in the route params and the member
        // NativeScreens signs in.
        service.openChannel("CH2", "m-1")
        val member = OtherRunner(server, "m-2", "멤버", "CH2")
        val screens = NativeScreens(compose, server, memberNo = "m-1")
        screens.open("groupExercise-running", """{"channelId":"CH2","leaderMemberNo":"m-1"}""")
        assertTrue(screens.waitFor("명 참여중"))
        // Twelve seconds give 24 ticks; on each, the member reports a spot 20 m south of the
        // leader's position before the step, then the leader moves 1.5 m north, 36 m in all.
        screens.walk(12.0) { member.runAt(it.north(-20.0), 5.0); it.north(1.5) }
        assertTrue(member.received.any { (topic, body) ->
            topic == "location/res" && body.getJSONArray("participant").toString().contains("\"m-1\"")
        })

        assertTrue(compose.onAllNodesWithText("위까지", substring = true).fetchSemanticsNodes().isEmpty()) // first: no gap

        // My cheer and my mark reach the member through the service.
        compose.onNodeWithText("같이 밀자!").performClick()
        compose.onNodeWithText("알림").performClick()
        compose.onNodeWithText("장애물 있음").performClick()
        // Stays put and polls for up to ten seconds until both the push cheer from m-1 and the
        // obstacle marker have reached the member.
        assertTrue(screens.awaitUntil {
            member.received.any { (topic, body) -> topic == "tts/res" && body.optString("messageType") == "push" && body.optString("memberNo") == "m-1" } &&
                member.received.any { (topic, body) -> topic == "location/res" && body.getJSONArray("marker").toString().contains("obstacle") }
        })

        screens.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("종료").performClick()
        assertTrue(screens.awaitUntil { member.received.any { it.first == "status/res" && it.second.optString("command") == "end" } })
        assertTrue(screens.awaitUntil { screens.page.lastScript?.contains("exercise-complete-detail-id") == true })
        assertTrue(screens.awaitUntil { screens.activity.isFinishing })
        val ended = server.endedExercises.single()
        // The 10 m floor is well below the 36 m the leader's fixes covered.
        assertTrue(ended.memberNo == "m-1" && ended.channelNo == "CH2" && ended.end!!.get("totalDistance").asInt >= 10)
        // Waits until some upload holds an entry named after the ended exercise, such as
        // "<no>.json".
        assertTrue(screens.page.awaitUntil { server.uploads.any { it.entries.containsKey("${ended.no}.json") } })
        member.close()
    }
}
