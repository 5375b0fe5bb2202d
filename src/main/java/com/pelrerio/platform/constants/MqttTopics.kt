package com.pelrerio.platform.constants

/**
 * 그룹 운동 MQTT 토픽 (채널별)
 * - req: 앱이 발행, res: 그룹 운동 서버가 발행
 */
object MqttTopics {
    private fun channel(channelId: String) = "groupExercise/$channelId"

    fun joinReq(channelId: String) = "${channel(channelId)}/join/req"
    fun locationReq(channelId: String) = "${channel(channelId)}/location/req"
    fun locationRes(channelId: String) = "${channel(channelId)}/location/res"
    fun statusReq(channelId: String) = "${channel(channelId)}/status/req"
    fun statusRes(channelId: String) = "${channel(channelId)}/status/res"
    fun markerReq(channelId: String) = "${channel(channelId)}/marker/req"
    fun markerDelete(channelId: String) = "${channel(channelId)}/marker/delete"
    fun markerDeleteReq(channelId: String) = "${channel(channelId)}/marker/delete/req"
    fun ttsReq(channelId: String) = "${channel(channelId)}/tts/req"
    fun ttsRes(channelId: String) = "${channel(channelId)}/tts/res"
}
