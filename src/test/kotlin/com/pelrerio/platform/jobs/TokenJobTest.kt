/*
 * Checks how tokens handed over by the page drive the app's session. setValue stores them, and the
 * member profile then loads. An expired access token is reissued on a 401 and mirrored back to the
 * page's getValue. A refused reissue clears the tokens and makes the page navigate to index.
 */
package com.pelrerio.platform.jobs

import com.pelrerio.platform.PageDriver
import com.pelrerio.platform.manager.JwtTokenManager
import com.pelrerio.platform.manager.MemberManager
import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.platform.repository.MemberRepository
import com.pelrerio.standin.ServerStandIn
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenJobTest {
    private val server = ServerStandIn(URI(ServerConfig.apiBaseUrl).port)

    @After
    fun stop() = server.close()

    @Test
    fun tokensFromThePageSignTheAppInReissueAndLogOutWhenReplaced() {
        val page = PageDriver()
        val (access, refresh) = server.login("m-7", "kim")
        page.send("setValue", """{"key":"accessToken","value":"$access"}""")
        page.send("setValue", """{"key":"refreshToken","value":"$refresh"}""")
        // Passing here shows that storing both tokens through the page is enough for the app to
        // load member m-7 and its nickname.
        assertTrue(page.awaitUntil { MemberManager.memberNo == "m-7" })
        assertEquals("kim", MemberManager.nickname)

        // An expired access token is reissued on the 401 and the request goes through.
        server.expire(access)
        assertEquals("m-7", runBlocking { MemberRepository.getMember() }.result?.memberNo)
        val reissued = JwtTokenManager.accessToken!!
        assertNotEquals(access, reissued)
        // getValue answers with the reissued token, so the page and JwtTokenManager hold the same
        // value.
        assertEquals("""{"key":"accessToken","value":"$reissued"}""", page.send("getValue", """{"key":"accessToken"}"""))

        // Signing in on another device replaces the refresh token: the next reissue is refused
        // (403) and the app logs out and sends the page to its index.
        server.login("m-7", "kim")
        server.expire(reissued)
        // The request is expected to fail once the reissue is refused; runCatching lets the test
        // go on to check the logout.
        runCatching { runBlocking { MemberRepository.getMember() } }
        assertTrue(page.awaitUntil { page.lastScript?.contains("onNativeNavigation") == true })
        assertTrue(page.lastScript!!.contains("\"routeName\":\"index\""))
        assertEquals(null, JwtTokenManager.accessToken)
        assertEquals(null, MemberManager.memberNo)
        // After logout the page reads an empty string for the refresh token, not the old one.
        assertEquals("""{"key":"refreshToken","value":""}""", page.send("getValue", """{"key":"refreshToken"}"""))
    }
}
