// Stand-in for the app's own server (which can't be had here), for runs and tests on this
// machine. It keeps members, tokens, exercises, challenge missions, files, TTS audio and
// uploaded zips in memory and answers from what the requests did, in the server's envelope
// {code, message, result}. ServerConfig's pelrerio.api setting points the app at it.
package com.pelrerio.standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipInputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.PI
import kotlin.math.sin

class ServerStandIn(port: Int = 0, private val accessTokenTtlMillis: Long = 30 * 60_000L) : AutoCloseable {
    data class Member(val memberNo: String, val nickname: String, val avatarImagePath: String?)
    data class Exercise(val no: String, val memberNo: String, val kind: String, val channelNo: String?, var end: JsonObject? = null)
    data class Challenge(
        val no: String, val homeLatitude: Double, val homeLongitude: Double,
        val mission1Minutes: Int, val mission2Meters: Int, val totalMissionCount: Int,
        val mission1Description: String?, val mission2Description: String?
    )
    data class Mission(val no: String, val challengeNo: String, val memberNo: String, val exerciseNo: String, var state: String, var day: LocalDate)
    data class StoredFile(val id: String, val name: String, val mimeType: String, val bytes: ByteArray)
    /** A zip received on a presigned URL: its entries by name, as text. */
    data class Upload(val type: String, val memberNo: String?, val entries: Map<String, String>)

    private val gson = Gson()
    private val secret = UUID.randomUUID().toString()
    private val counter = AtomicInteger(1000)
    private val members = ConcurrentHashMap<String, Member>()
    private val accessTokens = ConcurrentHashMap<String, Pair<String, Long>>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val replacedRefreshTokens = ConcurrentHashMap<String, String>()
    private val exercises = ConcurrentHashMap<String, Exercise>()
    private val challenges = ConcurrentHashMap<String, Challenge>()
    private val missions = ConcurrentHashMap<String, Mission>()
    private val files = ConcurrentHashMap<String, StoredFile>()
    private val presigned = ConcurrentHashMap<String, Pair<String, String?>>()
    val uploads = CopyOnWriteArrayList<Upload>()
    val endedExercises: List<Exercise> get() = exercises.values.filter { it.end != null }
    /** The URLs of the TTS audio made so far. */
    val ttsAudioUrls: List<String> get() = files.values.filter { it.mimeType == "audio/wav" }.map { "$baseUrl/media/${it.name}" }
    /** The bodies of the TTS requests received so far. */
    val ttsRequests = CopyOnWriteArrayList<JsonObject>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> runCatching { route(exchange) }.onFailure { respond(exchange, 500, envelope(500, it.message)) } }
        start()
    }
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    // ---- what the web's login and the operators do ----

    /** Signs a member in (the web's login): new tokens; an earlier session of the member ends. */
    fun login(memberNo: String, nickname: String = "runner$memberNo", avatarImagePath: String? = null): Pair<String, String> {
        members[memberNo] = Member(memberNo, nickname, avatarImagePath)
        refreshTokens.entries.filter { it.value == memberNo }.forEach {
            refreshTokens.remove(it.key)
            replacedRefreshTokens[it.key] = memberNo
        }
        val refresh = "refresh-" + UUID.randomUUID()
        refreshTokens[refresh] = memberNo
        return issueAccessToken(memberNo) to refresh
    }

    /** Ends the access token's validity, as time does. */
    fun expire(accessToken: String) {
        accessTokens.computeIfPresent(accessToken) { _, session -> session.first to 0L }
    }

    fun addChallenge(challenge: Challenge) {
        challenges[challenge.no] = challenge
    }

    /** The member an access token belongs to while it is valid (for the group-run service). */
    fun memberOf(accessToken: String?): Member? = accessTokens[accessToken]
        ?.takeIf { System.currentTimeMillis() < it.second }?.let { members[it.first] }

    /** Makes the audio of an announcement and returns its URL (for the group-run service). */
    fun speak(text: String): String = "$baseUrl/media/${tts(JsonObject().apply { addProperty("text", text) })}.wav"

    private fun issueAccessToken(memberNo: String): String =
        ("access-" + UUID.randomUUID()).also { accessTokens[it] = memberNo to System.currentTimeMillis() + accessTokenTtlMillis }

    // ---- HTTP ----

    /** While set, every request fails as over a dropped connection (a run cutting the network). */
    @Volatile
    var dropConnections = false

    private fun route(exchange: HttpExchange) {
        if (dropConnections) return exchange.close()
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes()
        when {
            method == "POST" && path == "/api/login/reissue/access/token" -> reissue(exchange, body)
            method == "PUT" && path.startsWith("/upload/") -> receiveUpload(exchange, path, body)
            method == "GET" && path.startsWith("/files/") -> files[path.substringAfterLast('/')]
                ?.let { respondBytes(exchange, 200, it.mimeType, it.bytes) } ?: respond(exchange, 404, envelope(404, "not found"))
            method == "GET" && path.startsWith("/media/") -> files[path.substringAfterLast('/').substringBefore('.')]
                ?.let { respondBytes(exchange, 200, it.mimeType, it.bytes) } ?: respond(exchange, 404, envelope(404, "not found"))
            path.startsWith("/api/") -> {
                val memberNo = authorizedMember(exchange)
                    ?: return respond(exchange, 401, envelope(401, "Unauthorized"))
                api(exchange, method, path, body, memberNo)
            }
            else -> respond(exchange, 404, envelope(404, "not found"))
        }
    }

    private fun authorizedMember(exchange: HttpExchange): String? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        val (memberNo, expiresAt) = accessTokens[token] ?: return null
        return memberNo.takeIf { System.currentTimeMillis() < expiresAt }
    }

    private fun reissue(exchange: HttpExchange, body: ByteArray) {
        val refresh = json(body).get("refreshToken")?.asString
        val memberNo = refresh?.let { refreshTokens[it] }
        when {
            memberNo != null -> respond(exchange, 200, envelope(200, "success", mapOf("accessToken" to issueAccessToken(memberNo))))
            refresh != null && replacedRefreshTokens.containsKey(refresh) -> respond(exchange, 403, envelope(403, "다른 기기에서 로그인되었습니다."))
            else -> respond(exchange, 498, envelope(498, "refresh token expired"))
        }
    }

    private fun api(exchange: HttpExchange, method: String, path: String, body: ByteArray, memberNo: String) {
        val segments = path.removePrefix("/api/").split('/')
        fun ok(result: Any?) = respond(exchange, 200, envelope(200, "success", result))
        fun fail(message: String) = respond(exchange, 200, envelope(400, message))
        when {
            method == "GET" && path == "/api/member" -> members[memberNo]!!.let {
                ok(mapOf("memberNo" to it.memberNo, "nickname" to it.nickname, "avatarImagePath" to it.avatarImagePath))
            }
            method == "POST" && path == "/api/member/exercise/start" -> ok(mapOf("exerciseNo" to newExercise(memberNo, "exercise", null)))
            method == "POST" && path == "/api/member/exercise/channel/start" ->
                ok(mapOf("exerciseNo" to newExercise(memberNo, "channel", json(body).get("channelNo")?.asString)))
            method == "PUT" && (path == "/api/member/exercise/end" || path == "/api/v2/challenge/end") -> {
                val end = json(body)
                val exercise = exercises[end.get("exerciseNo")?.asString]
                if (exercise == null || exercise.memberNo != memberNo || exercise.end != null) fail("종료할 수 없는 운동입니다.")
                else { exercise.end = end; ok(null) }
            }
            method == "POST" && segments.take(3) == listOf("v2", "challenge", "start") -> {
                if (challenges[segments[3]] == null) fail("존재하지 않는 챌린지입니다.")
                else ok(mapOf("exerciseNo" to newExercise(memberNo, "challenge", null)))
            }
            method == "GET" && segments.take(4) == listOf("v2", "challenge", "gps", "today") -> gpsToday(segments[4], memberNo)
                ?.let { ok(it) } ?: fail("존재하지 않는 챌린지입니다.")
            segments.take(3) == listOf("v2", "challenge", "gps") && segments.size >= 6 ->
                mission(segments[3], segments[4], segments[5], segments.getOrNull(6), memberNo, json(body))
                    .let { (result, error) -> if (error != null) fail(error) else ok(result) }
            method == "POST" && path == "/api/common/file/upload" -> receiveFile(exchange, body)?.let { ok(it) } ?: fail("파일이 없습니다.")
            method == "GET" && segments.take(3) == listOf("common", "file", "upload") && segments.size == 5 -> {
                val id = UUID.randomUUID().toString()
                presigned[id] = segments[4] to memberNo
                ok(mapOf("presignedUrl" to "$baseUrl/upload/${segments[4]}/$id?X-Signature=${sign(id)}"))
            }
            method == "GET" && segments.take(2) == listOf("common", "file") && segments.size == 3 -> files[segments[2]]?.let {
                val url = "$baseUrl/files/${it.id}"
                ok(mapOf("fileId" to it.id, "filePath" to url, "fileName" to it.name,
                    "extension" to it.name.substringAfterLast('.', "jpg"), "fileSize" to it.bytes.size, "thumbnailPath" to url))
            } ?: fail("파일이 없습니다.")
            method == "POST" && path == "/api/ai/tts" -> {
                val request = json(body).also { ttsRequests += it }
                ok(mapOf("ttsUrl" to "$baseUrl/media/${tts(request)}.wav"))
            }
            method == "GET" && path == "/api/exercise/anchor" -> {
                // The sync worker reads the anchor from "data": the uid of the last workout received.
                val last = uploads.lastOrNull { it.type == "H" && it.memberNo == memberNo }?.entries?.values?.firstOrNull()
                    ?.let { json(it.toByteArray()).getAsJsonArray("data")?.lastOrNull()?.asJsonObject?.get("anchor")?.asString }
                respond(exchange, 200, gson.toJson(mapOf("code" to 200, "message" to "success", "data" to mapOf("anchor" to last))))
            }
            else -> respond(exchange, 404, envelope(404, "not found: $method $path"))
        }
    }

    private fun newExercise(memberNo: String, kind: String, channelNo: String?): String =
        "E${counter.incrementAndGet()}".also { exercises[it] = Exercise(it, memberNo, kind, channelNo) }

    private fun gpsToday(challengeNo: String, memberNo: String): Map<String, Any?>? {
        val challenge = challenges[challengeNo] ?: return null
        val mine = missions.values.filter { it.challengeNo == challengeNo && it.memberNo == memberNo }
        val completed = mine.count { it.state == "mission2End" }
        val doneToday = mine.any { it.state == "mission2End" && it.day == LocalDate.now() }
        return mapOf(
            "canChallengeToday" to (!doneToday && completed < challenge.totalMissionCount),
            "totalMissionCount" to challenge.totalMissionCount,
            "completedMissionCount" to completed,
            "missionOrder" to 1,
            "mission1Value" to challenge.mission1Minutes,
            "mission2Value" to challenge.mission2Meters,
            "mission1Description" to challenge.mission1Description,
            "mission2Description" to challenge.mission2Description,
            "homeLatitude" to challenge.homeLatitude,
            "homeLongitude" to challenge.homeLongitude,
            "successRate" to if (challenge.totalMissionCount == 0) 0.0 else completed * 100.0 / challenge.totalMissionCount
        )
    }

    /** The GPS mission steps: mission1 start, stop or end; mission2 start (after mission1 end), stop or end. */
    private fun mission(
        order: String, step: String, challengeNo: String, memberMissionNo: String?, memberNo: String, body: JsonObject
    ): Pair<Any?, String?> {
        if (challenges[challengeNo] == null) return null to "존재하지 않는 챌린지입니다."
        if (order == "mission1" && step == "start") {
            val mission = Mission("M${counter.incrementAndGet()}", challengeNo, memberNo, newExercise(memberNo, "gps", null), "mission1", LocalDate.now())
            missions[mission.no] = mission
            return mapOf("exerciseNo" to mission.exerciseNo, "memberMissionNo" to mission.no) to null
        }
        val mission = missions[memberMissionNo]?.takeIf { it.memberNo == memberNo && it.challengeNo == challengeNo }
            ?: return null to "존재하지 않는 미션입니다."
        val expected = when ("$order/$step") {
            "mission1/stop", "mission1/end" -> "mission1"
            "mission2/start" -> "mission1End"
            "mission2/stop", "mission2/end" -> "mission2"
            else -> return null to "알 수 없는 요청입니다."
        }
        if (mission.state != expected) return null to "진행 중인 미션이 아닙니다."
        mission.state = when (step) {
            "start" -> order
            "stop" -> "stopped"
            else -> "${order}End"
        }
        body.get("totalDistance")?.let { exercises[mission.exerciseNo]?.end = body }
        return null to null
    }

    private fun receiveFile(exchange: HttpExchange, body: ByteArray): String? {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"') ?: return null
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").firstOrNull { it.contains("filename=") } ?: return null
        val headers = part.substringBefore("\r\n\r\n")
        val name = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: "file"
        val mimeType = Regex("Content-Type: *([^\r\n]+)").find(headers)?.groupValues?.get(1) ?: "application/octet-stream"
        val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val id = UUID.randomUUID().toString()
        files[id] = StoredFile(id, name, mimeType, bytes)
        return id
    }

    private fun receiveUpload(exchange: HttpExchange, path: String, body: ByteArray) {
        val id = path.substringAfterLast('/')
        val signature = exchange.requestURI.query?.substringAfter("X-Signature=")
        val (type, memberNo) = presigned.remove(id)?.takeIf { signature == sign(id) }
            ?: return respond(exchange, 403, "signature does not match")
        val entries = mutableMapOf<String, String>()
        ZipInputStream(ByteArrayInputStream(body)).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes().toString(Charsets.UTF_8) }
        }
        uploads += Upload(type, memberNo, entries)
        respond(exchange, 200, "")
    }

    /** A spoken announcement can't be synthesized here: the audio is a short tone, longer for more text. */
    private fun tts(request: JsonObject): String {
        val seconds = 0.3 + 0.01 * request.toString().length.coerceAtMost(200)
        val rate = 8000
        val samples = (rate * seconds).toInt()
        val pcm = ByteArray(samples) { i -> (128 + 60 * sin(2 * PI * 440 * i / rate)).toInt().toByte() }
        val wav = ByteArrayOutputStream().apply {
            fun int(v: Int, n: Int) = repeat(n) { write((v shr (8 * it)) and 0xFF) }
            write("RIFF".toByteArray()); int(36 + samples, 4); write("WAVEfmt ".toByteArray())
            int(16, 4); int(1, 2); int(1, 2); int(rate, 4); int(rate, 4); int(1, 2); int(8, 2)
            write("data".toByteArray()); int(samples, 4); write(pcm)
        }.toByteArray()
        val id = UUID.randomUUID().toString()
        files[id] = StoredFile(id, "$id.wav", "audio/wav", wav)
        return id
    }

    private fun sign(id: String): String = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
        doFinal(id.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun json(body: ByteArray): JsonObject =
        runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }.getOrNull() ?: JsonObject()

    private fun envelope(code: Int, message: String?, result: Any? = null): String =
        gson.toJson(mapOf("code" to code, "message" to message, "result" to result))

    private fun respond(exchange: HttpExchange, status: Int, body: String) =
        respondBytes(exchange, status, "application/json; charset=utf-8", body.toByteArray())

    private fun respondBytes(exchange: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) } else exchange.close()
    }
}
