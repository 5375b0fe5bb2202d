// Host stand-in (not app code): the group-run service of the app's server, which can't be had
// here. It starts a real MQTT broker (Moquette, served by Maven) at the address pelrerio.mqtt
// names, and answers the app's topics as a client of that broker: it keeps each channel's
// participants and markers from the join, location and marker messages, and publishes
// location/res, marker/delete, status/res (the leader's end only) and tts/res (audio made by the
// server stand-in). Members are known by their access tokens on the server stand-in.
package com.pelrerio.standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import java.net.URI
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class GroupRunService(private val server: ServerStandIn, brokerUrl: String) : AutoCloseable {
    class Participant(val memberNo: String, var nickname: String, var profileImageUrl: String) {
        var latitude = 0.0
        var longitude = 0.0
        var heading = 0.0
        var totalDistance = 0.0
        var realtimePace = 0.0
        var status = ""
    }

    data class Marker(val markerId: String, val memberNo: String, val markerType: String, val latitude: Double, val longitude: Double)

    private class Channel(val leaderMemberNo: String) {
        val participants = LinkedHashMap<String, Participant>()
        val markers = LinkedHashMap<String, Marker>()
    }

    private val gson = Gson()
    private val channels = ConcurrentHashMap<String, Channel>()
    private val worker = Executors.newSingleThreadExecutor()
    private val broker = Server().apply {
        val address = URI(brokerUrl)
        startServer(MemoryConfig(Properties().apply {
            setProperty("host", address.host)
            setProperty("port", address.port.toString())
            setProperty("allow_anonymous", "true")
            setProperty("persistence_enabled", "false")
            setProperty("netty.epoll", "false")
        }))
    }
    private val client = MqttClient(brokerUrl, "group-run-service", MemoryPersistence()).apply {
        connect()
        subscribe("groupExercise/#", 1) { topic, message ->
            val payload = String(message.payload, Charsets.UTF_8)
            if (topic.endsWith("/req")) worker.execute { runCatching { handle(topic, payload) }.onFailure { it.printStackTrace() } }
        }
    }

    /** A channel the leader opened on the web; members join it from the app. */
    fun openChannel(channelId: String, leaderMemberNo: String) {
        channels[channelId] = Channel(leaderMemberNo)
    }

    /** The channel's participants as the service knows them. */
    fun participants(channelId: String): List<Participant> = channels[channelId]?.participants?.values?.toList().orEmpty()

    override fun close() {
        worker.shutdownNow()
        runCatching { client.disconnect() }
        client.close()
        broker.stopServer()
    }

    private fun handle(topic: String, payload: String) {
        val parts = topic.split('/')
        val channelId = parts[1]
        val channel = channels[channelId] ?: return
        val body = runCatching { JsonParser.parseString(payload).asJsonObject }.getOrNull() ?: return
        val member = server.memberOf(body.string("accessToken")) ?: return
        when (parts.subList(2, parts.size - 1).joinToString("/")) {
            "join" -> {
                val joined = channel.participants.getOrPut(member.memberNo) { Participant(member.memberNo, "", "") }
                joined.nickname = body.string("nickname") ?: member.nickname
                joined.profileImageUrl = body.string("profileImageUrl").orEmpty()
            }
            "location" -> {
                val me = channel.participants[member.memberNo] ?: return
                me.latitude = body.double("latitude")
                me.longitude = body.double("longitude")
                me.heading = body.double("heading")
                me.totalDistance = body.double("totalDistance")
                me.realtimePace = body.double("realtimePace")
                me.status = body.string("status").orEmpty()
                publishLocations(channelId, channel)
            }
            "marker" -> {
                val id = body.string("markerId") ?: return
                channel.markers[id] = Marker(id, member.memberNo, body.string("markerType").orEmpty(), body.double("latitude"), body.double("longitude"))
                publishLocations(channelId, channel)
            }
            "marker/delete" -> {
                val id = body.string("markerId") ?: return
                if (channel.markers.remove(id) != null) publish("groupExercise/$channelId/marker/delete", mapOf("markerId" to id))
            }
            "status" -> if (body.string("command") == "end" && member.memberNo == channel.leaderMemberNo) {
                publish("groupExercise/$channelId/status/res", mapOf("command" to "end"))
            }
            "tts" -> {
                val messageType = body.string("messageType") ?: return
                val ttsUrl = server.speak("${member.nickname}: ${body.string("ttsType")} $messageType")
                publish("groupExercise/$channelId/tts/res", mapOf("ttsUrl" to ttsUrl, "memberNo" to member.memberNo, "messageType" to messageType))
            }
        }
    }

    private fun publishLocations(channelId: String, channel: Channel) {
        publish("groupExercise/$channelId/location/res", mapOf(
            "participant" to channel.participants.values.map {
                mapOf(
                    "memberNo" to it.memberNo, "nickname" to it.nickname, "profileImageUrl" to it.profileImageUrl,
                    "latitude" to it.latitude, "longitude" to it.longitude, "heading" to it.heading,
                    "totalDistance" to it.totalDistance, "realtimePace" to it.realtimePace, "status" to it.status
                )
            },
            "marker" to channel.markers.values.toList()
        ))
    }

    private fun publish(topic: String, payload: Any) {
        client.publish(topic, MqttMessage(gson.toJson(payload).toByteArray(Charsets.UTF_8)).apply { qos = 1 })
    }

    private fun JsonObject.string(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.double(name: String): Double = get(name)?.takeIf { it.isJsonPrimitive }?.asDouble ?: 0.0
}
