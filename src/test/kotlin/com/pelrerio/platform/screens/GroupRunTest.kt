/*
 * Plays member m-2 in a group run led by m-1 on channel CH1. GroupRunService carries the channel
 * through the MQTT broker, and OtherRunner drives the leader. The test checks what the member's
 * screen shows and sends back: the headcount, rank and gap, the leader's marker, a cheer with its
 * audio, a danger mark, and the member's status. At the end the leader finishes and the member's
 * own exercise ends and closes with the lowest altitude recorded.
 */
package com.pelrerio.platform.screens

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.naver.maps.map.overlay.Marker
import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.standin.GroupRunService
import com.pelrerio.standin.ServerStandIn
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class GroupRunTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = ServerStandIn(URI(ServerConfig.apiBaseUrl).port)
    /**
     * Connects to the broker at ServerConfig.mqttBrokerUrl and keeps the channel's participants;
     * stop() closes it before the server.
     */
    private val service = GroupRunService(server, ServerConfig.mqttBrokerUrl)

    @After
    fun stop() {
        service.close()
        server.close()
    }

    private fun shows(text: String) = count(text) > 0
    /**
     * With substring matching, a text also counts nodes whose longer labels contain it.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    @Test
    fun aMemberSeesTheLeaderAheadTalksWithThemAndLeavesAtTheirEnd() {
        service.openChannel("CH1", "m-1")
        val leader = OtherRunner(server, "m-1", "리더", "CH1")
        val screens = NativeScreens(compose, server, memberNo = "m-2")
        screens.open("groupExercise-running", """{"channelId":"CH1","leaderMemberNo":"m-1"}""")
        assertTrue(screens.waitFor("명 참여중"))

        // The leader runs 40 m north of me, 300 m further along: second of two, 300 m behind.
        screens.altitude = 30.0 // my low point; I end higher up
        // Each of the 12 fixes moves me 1 m north and reports the leader 40 m further north with
        // 300 m covered. That leaves a gap of about 300 − 12 = 288 m, which starts with 2.
        screens.walk(6.0) { leader.runAt(it.north(40.0), 300.0); it.north(1.0) }
        assertTrue(screens.waitFor("2명 참여중"))
        assertTrue(shows("2위"))
        assertTrue(shows("1위까지 2")) // 300 m less the few metres I ran
        assertTrue(screens.awaitUntil {
            // The only marker must be the leader's, within 5 m of the point 40 m north of me.
            screens.map.overlays.filterIsInstance<Marker>().singleOrNull()?.position?.let { it.distanceTo(screens.position.north(40.0)) < 5 } == true
        })

        // Cheers and marks go both ways.
        val cheers = count("계속 가!")
        val leaderNames = count("리더")
        leader.say("team", "go_go")
        assertTrue(screens.awaitUntil { count("계속 가!") > cheers && count("리더") > leaderNames })
        assertTrue(server.ttsAudioUrls.isNotEmpty())
        // A danger mark 100 m ahead adds a second marker beside the leader's.
        leader.mark("mk-1", "danger", screens.position.north(100.0))
        assertTrue(screens.awaitUntil { screens.map.overlays.filterIsInstance<Marker>().size == 2 })
        compose.onNodeWithText("상태").performClick()
        compose.onNodeWithText("힘들어").performClick()
        // Picking 힘들어 reaches the service as status tired for m-2.
        assertTrue(screens.awaitUntil { service.participants("CH1").any { it.memberNo == "m-2" && it.status == "tired" } })

        // The leader ends the run: my screen ends my exercise and closes.
        screens.altitude = 35.0
        // 35 m is above the earlier 30 m, so the lowest altitude must stay 30.
        screens.walk(1.0)
        leader.end()
        assertTrue(screens.awaitUntil { screens.activity.isFinishing })
        // The match on member and channel picks my own end among any others the server holds.
        val mine = server.endedExercises.single { it.memberNo == "m-2" && it.channelNo == "CH1" }
        assertEquals(30.0, mine.end!!.get("lowestAltitude").asDouble, 0.0)
        leader.close()
    }
}
