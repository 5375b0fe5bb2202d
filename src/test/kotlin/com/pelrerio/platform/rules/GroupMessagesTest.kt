/*
 * Exercises the app's group-run MQTT client from the other side. A plain Paho client subscribes to
 * the app's request topics on channel CH9 and publishes the service's responses, while
 * ServerStandIn supplies the login for member m-5. Requests from the subscription callback and
 * events from GroupExerciseManager.receivedEventCommand go into lists that the test polls. The
 * profile, the channel id and the leader are set before connectMqtt. The participant list decides
 * whether join requests keep coming, and the leader number decides whether an end command is
 * taken.
 */
package com.pelrerio.platform.rules

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelrerio.platform.manager.GroupExerciseDataManager
import com.pelrerio.platform.manager.GroupExerciseManager
import com.pelrerio.platform.manager.JwtTokenManager
import com.pelrerio.platform.manager.MemberManager
import com.pelrerio.platform.model.groupexercise.MessageType
import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.standin.GroupRunService
import com.pelrerio.standin.ServerStandIn
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How the app reads what the group-run service sends, played here by a plain client of the broker. */
@RunWith(RobolectricTestRunner::class)
class GroupMessagesTest {
    private val server = ServerStandIn(URI(ServerConfig.apiBaseUrl).port)
    private val broker = GroupRunService(server, ServerConfig.mqttBrokerUrl) // no channel opened: it stays silent
    /**
     * The client connects as soon as it is built, so it is ready before the app connects.
     */
    private val service = MqttClient(ServerConfig.mqttBrokerUrl, "test-service", MemoryPersistence()).apply { connect() }
    /**
     * Both lists are written from the MQTT callback thread or the collector coroutine while the
     * test thread reads them, hence copy-on-write lists.
     */
    private val requests = CopyOnWriteArrayList<String>()
    private val events = CopyOnWriteArrayList<String>()
    private val scope = CoroutineScope(Dispatchers.Default)

    @After
    fun stop() {
        // The app's connection is closed first, before the broker and the server it talks to.
        GroupExerciseManager.disconnectMqtt()
        scope.cancel()
        service.disconnect()
        broker.close()
        server.close()
    }

    /**
     * Polls every 100 ms; 5.0 s gives 50 tries and then one last check.
     */
    private fun await(seconds: Double = 5.0, condition: () -> Boolean): Boolean {
        repeat((seconds * 10).toInt()) { if (condition()) return true; Thread.sleep(100) }
        return condition()
    }

    /**
     * QoS 1 and not retained, so a message sent before the app has subscribed is lost.
     */
    private fun send(kind: String, payload: String) = service.publish("groupExercise/CH9/$kind", payload.toByteArray(), 1, false)

    private fun joins() = requests.count { it == "join/req" }

    @Test
    fun membersMarkersJoinRetryAndTheEndAreReadFromTheService() {
        // The + wildcard matches one topic level, so each request is recorded by its kind, such as
        // "join/req".
        service.subscribe("groupExercise/CH9/+/req") { topic, _ -> requests += topic.removePrefix("groupExercise/CH9/") }
        scope.launch { GroupExerciseManager.receivedEventCommand.collect { events += it } }
        val (access, refresh) = server.login("m-5")
        JwtTokenManager.saveTokens(ApplicationProvider.getApplicationContext<Application>(), access, refresh)
        MemberManager.fetchMemberProfile()
        // Waits until the profile has loaded, so the app knows it is m-5 before it connects.
        assertTrue(await { MemberManager.memberNo == "m-5" })
        GroupExerciseManager.setChannelId("CH9")
        GroupExerciseManager.setLeaderMemberNo("m-1")
        GroupExerciseManager.connectMqtt(ApplicationProvider.getApplicationContext())
        // Connecting sends exactly one join request and a location request.
        assertTrue(await { joins() == 1 && "location/req" in requests })

        // Participants without a memberNo are dropped; relative photos get the media host; the
        // status names a message type; the marker list is the service's. I am not listed yet.
        val others = """{"memberNo":"m-1","nickname":"리더","profileImageUrl":"p/1.png","status":"tired","totalDistance":300,"latitude":37.5,"longitude":127.0},
            {"nickname":"nobody","totalDistance":900},{"memberNo":"m-2","profileImageUrl":"https://cdn/2.png","totalDistance":500}"""
        val marker = """{"markerId":"mk-1","memberNo":"m-1","markerType":"danger","latitude":37.5,"longitude":127.0}"""
        // The response is published again on every poll because an early, unretained one could
        // arrive before the app subscribed; 2 of the 3 participants remain.
        assertTrue(await {
            send("location/res", """{"participant":[$others],"marker":[$marker]}""")
            GroupExerciseDataManager.locations.value.size == 2
        })
        val leader = GroupExerciseDataManager.locations.value.getValue("m-1")
        // A relative path is appended to mediaBaseUrl as it stands, while an absolute URL is kept.
        assertEquals(ServerConfig.mediaBaseUrl + "p/1.png", leader.profileImageUrl)
        assertEquals(MessageType.TIRED, leader.messageType)
        assertEquals("https://cdn/2.png", GroupExerciseDataManager.locations.value.getValue("m-2").profileImageUrl)
        assertEquals(listOf("mk-1"), GroupExerciseDataManager.communicationMarkers.value.map { it.markerId })

        // Unconfirmed, the join is sent again after five seconds; once listed, no more.
        assertTrue(await(8.0) { joins() >= 2 })
        send("location/res", """{"participant":[$others,{"memberNo":"m-5","totalDistance":400}],"marker":[]}""")
        assertTrue(await { GroupExerciseDataManager.locations.value.containsKey("m-5") })
        // The marker list is replaced by the service's empty one, not merged with the earlier one.
        assertTrue(GroupExerciseDataManager.communicationMarkers.value.isEmpty())
        val confirmedJoins = joins()
        // Six seconds is longer than the resend period, so an unchanged count shows the resending
        // has stopped.
        Thread.sleep(6_000)
        assertEquals(confirmedJoins, joins())

        // The leader ignores the end; a member takes it once, however often it comes.
        GroupExerciseManager.setLeaderMemberNo("m-5")
        send("status/res", """{"command":"end"}""")
        Thread.sleep(1_000)
        // With m-5 as leader, the end command is ignored and the status stays "wait".
        assertEquals("wait", GroupExerciseManager.channelStatus.value)
        GroupExerciseManager.setLeaderMemberNo("m-1")
        send("status/res", """{"command":"end"}""")
        send("status/res", """{"command":"end"}""")
        assertTrue(await { GroupExerciseManager.channelStatus.value == "end" })
        Thread.sleep(1_000)
        // The two end commands produce a single event.
        assertEquals(listOf("end"), events)
    }
}
