package com.pelrerio.platform.jobs

import android.Manifest
import android.app.Application
import android.media.MediaPlayer
import androidx.test.core.app.ApplicationProvider
import com.pelrerio.platform.PageDriver
import com.pelrerio.platform.manager.JwtTokenManager
import com.pelrerio.platform.manager.MemberManager
import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.platform.repository.ExerciseRepository
import com.pelrerio.platform.utils.TTSPlayHelper
import com.pelrerio.standin.ServerStandIn
import java.net.URI
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class TtsTest {
    private val server = ServerStandIn(URI(ServerConfig.apiBaseUrl).port)

    @After
    fun stop() = server.close()

    /**
     * Returns null while the helper has no player yet, so the awaitUntil checks below keep polling
     * instead of throwing.
     */
    private fun playing(app: Application): ShadowMediaPlayer? =
        TTSPlayHelper::class.java.getDeclaredField("player").apply { isAccessible = true }
            .get(TTSPlayHelper.getInstance(app))?.let { shadowOf(it as MediaPlayer) }

    @Test
    fun startOfAnExerciseFetchesItsAnnouncementAndPlaysIt() {
        // The audio is played as streamed from its URL; the host's player needs its length.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Both permissions are granted before the page starts tracking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val page = PageDriver()
        val (access, refresh) = server.login("m-4")
        JwtTokenManager.saveTokens(app, access, refresh)
        page.awaitUntil { MemberManager.memberNo == "m-4" }
        // A real exercise number from the server is needed because startLocationTrackingV2
        // receives it from the page.
        val exerciseNo = runBlocking { ExerciseRepository.startExercise() }.result!!.exerciseNo

        page.send("startLocationTrackingV2", """{"exerciseNo":"$exerciseNo","exerciseType":"exercise"}""")
        assertTrue(page.awaitUntil { playing(app)?.state == ShadowMediaPlayer.State.STARTED })
        // single() also asserts that exactly one announcement URL was handed out.
        val url = server.ttsAudioUrls.single()
        assertEquals(DataSource.toDataSource(url), playing(app)!!.dataSource)
        assertEquals("RIFF", String(URL(url).readBytes().copyOf(4)))

        // testTTSAudio plays the URL the page gives.
        val given = "${server.baseUrl}/media/other.wav"
        // A result of 0 is the page's success answer for testTTSAudio.
        assertEquals(0, JSONObject(page.send("testTTSAudio", """{"audioUrl":"$given"}""")!!).getInt("result"))
        assertTrue(page.awaitUntil { playing(app)?.dataSource == DataSource.toDataSource(given) })
    }
}
