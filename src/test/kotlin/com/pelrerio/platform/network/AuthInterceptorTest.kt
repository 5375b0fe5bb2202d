/*
 * Checks the reissue-and-retry path of the app's HTTP client against a MockWebServer. The
 * dispatcher answers the reissue endpoint according to the refresh token in the request body,
 * serves the member only to "Bearer new-access", and answers 401 to anything else. getMember can
 * therefore succeed only by reissuing and retrying.
 */
package com.pelrerio.platform.network

import androidx.test.core.app.ApplicationProvider
import com.pelrerio.platform.manager.JwtTokenManager
import com.pelrerio.platform.repository.MemberRepository
import com.pelrerio.platform.utils.PreferenceUtils
import java.net.InetAddress
import java.net.URI
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthInterceptorTest {
    private val server = MockWebServer()

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path == "/api/login/reissue/access/token" ->
                    if (request.body.readUtf8().contains("\"refresh-1\""))
                        MockResponse().setBody("""{"code":200,"result":{"accessToken":"new-access"}}""")
                    else MockResponse().setBody("""{"code":498,"message":"expired"}""")
                request.getHeader("Authorization") == "Bearer new-access" ->
                    MockResponse().setBody("""{"code":200,"result":{"memberNo":"m-1"}}""")
                else -> MockResponse().setResponseCode(401)
            }
        }
        // Listens on the port the app's base URL names, so the app's requests reach this server.
        server.start(InetAddress.getByName("127.0.0.1"), URI(ServerConfig.apiBaseUrl).port)
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun reissuesTheAccessTokenOn401AndRetries() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        JwtTokenManager.saveTokens(context, "old-access", "refresh-1")

        // Trace: old-access gets a 401, the reissue with refresh-1 returns new-access, and the
        // retried call passes the Bearer check and yields m-1.
        val member = runBlocking { MemberRepository.getMember() }

        assertEquals("m-1", member.result?.memberNo)
        assertEquals("new-access", JwtTokenManager.accessToken)
        // The new token is also written to the store that getWebKeyValue reads, under
        // "accessToken".
        assertEquals("new-access", PreferenceUtils.getWebKeyValue(context, "accessToken"))
    }

    @Test
    fun failedReissueLogsOut() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        JwtTokenManager.saveTokens(context, "old-access", "refresh-expired")

        // The refused reissue makes getMember throw, which runCatching records as a failure.
        val member = runBlocking { runCatching { MemberRepository.getMember() } }

        assertEquals(true, member.isFailure)
        assertEquals(null, JwtTokenManager.accessToken)
        assertEquals("", PreferenceUtils.getWebKeyValue(context, "refreshToken"))
    }
}
