package com.pelrerio.platform.screens

import com.naver.maps.geometry.LatLng
import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.standin.ServerStandIn
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

/** Another phone in the group run: signed in on the server, it talks to the broker as the app does. */
class OtherRunner(server: ServerStandIn, val memberNo: String, nickname: String, private val channelId: String) : AutoCloseable {
    private val accessToken = server.login(memberNo, nickname).first
    /**
     * The client id is built from the member number, so two runners with the same number would
     * share one MQTT client id and the broker drops the older connection.
     */
    private val client = MqttClient(ServerConfig.mqttBrokerUrl, "runner-$memberNo", MemoryPersistence()).apply { connect() }
    /** Payloads received on the channel's response topics, by topic suffix ("status/res", ...). */
    val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    init {
        // Subscribing before the join keeps its answers from being missed; messages arrive on the
        // client's own thread, hence the thread-safe list.
        client.subscribe("groupExercise/$channelId/#", 1) { topic, message ->
            if (!topic.endsWith("/req")) received += topic.removePrefix("groupExercise/$channelId/") to JSONObject(String(message.payload))
        }
        send("join", "nickname" to nickname, "profileImageUrl" to "")
    }

    fun runAt(position: LatLng, totalDistance: Double, status: String = "") = send(
        "location", "latitude" to position.latitude, "longitude" to position.longitude, "heading" to 0.0,
        "realtimePace" to 5.5, "totalDistance" to totalDistance, "status" to status
    )

    fun say(ttsType: String, messageType: String) = send("tts", "ttsType" to ttsType, "messageType" to messageType)

    fun mark(markerId: String, markerType: String, at: LatLng) =
        send("marker", "markerId" to markerId, "markerType" to markerType, "latitude" to at.latitude, "longitude" to at.longitude)

    fun end() = send("status", "command" to "end")

    private fun send(kind: String, vararg fields: Pair<String, Any>) {
        // The token goes first, so a field named accessToken would replace it, as later map keys
        // win.
        val payload = JSONObject(mapOf("accessToken" to accessToken) + fields)
        // For example groupExercise/CH2/location/req, published at QoS 1.
        client.publish("groupExercise/$channelId/$kind/req", MqttMessage(payload.toString().toByteArray()).apply { qos = 1 })
    }

    override fun close() {
        // A failing disconnect must not keep the client from being closed.
        runCatching { client.disconnect() }
        client.close()
    }
}
