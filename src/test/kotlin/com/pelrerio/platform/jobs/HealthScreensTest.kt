/*
 * Checks two Compose screens through their visible text. The first signs member m-5 in, grants
 * Health Connect steps access with one 800-step record, opens the debug screen from the start
 * screen, reads today's steps there, then spoils the access token and runs three requests, which
 * must all succeed with a new token stored. The second resolves the Health Connect rationale
 * intent to its activity and checks that confirming closes it.
 */
package com.pelrerio.platform.jobs

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakePermissionController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelrerio.platform.PageDriver
import com.pelrerio.platform.activity.PermissionsRationaleActivity
import com.pelrerio.platform.activity.TestActivity
import com.pelrerio.platform.manager.HealthConnectManager
import com.pelrerio.platform.manager.JwtTokenManager
import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.standin.ServerStandIn
import com.pelrerio.standin.ShadowHealthConnectClient
import java.net.URI
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class HealthScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = ServerStandIn(URI(ServerConfig.apiBaseUrl).port)

    @After
    fun stop() = server.close()

    /**
     * Waits up to 10 s for any node whose text contains the given line, so each log line may carry
     * more text around it.
     */
    private fun awaitLog(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    @Config(qualifiers = "h1000dp") // room for every log line
    fun testConsoleReadsTodaysStepsAndRecoversFromABadToken() {
        val (access, refresh) = server.login("m-5")
        JwtTokenManager.saveTokens(app, access, refresh)
        val client = ShadowHealthConnectClient.client
        (client.permissionController as FakePermissionController).grantPermissions(HealthConnectManager.STEPS_PERMISSIONS)
        // The record ends a second before now, so reading today's steps takes in all 800 of them.
        val now = Instant.now()
        runBlocking {
            client.insertRecords(listOf(StepsRecord(now.minusSeconds(2), ZoneOffset.ofHours(9), now.minusSeconds(1), ZoneOffset.ofHours(9), 800, Metadata.manualEntry())))
        }

        // TestActivity opens from the start's debug button (a debuggable build shows it).
        val page = PageDriver()
        // Clicking D and then the TestActivity entry only records an activity start, so the intent
        // is read back and launched by ActivityScenario below.
        compose.onNodeWithText("D").performClick()
        compose.onNodeWithText("TestActivity").performClick()
        val opened = shadowOf(page.activity).nextStartedActivity
        assertEquals(TestActivity::class.java.name, opened.component!!.className)
        // use closes the scenario, and with it the activity, when the block ends.
        ActivityScenario.launch<TestActivity>(opened).use {
            compose.onNodeWithText("오늘 걸음수 가져오기").performClick()
            awaitLog("오늘 걸음수 (Health Connect): 800")

            // With a broken token, three requests at once all get through after a reissue.
            compose.onNodeWithText("잘못된 토큰으로 만들기").performClick()
            compose.onNodeWithText("3회 API 재시도 테스트").performClick()
            awaitLog("3회 요청 완료 (현재 토큰 있음)")
            assertEquals(3, compose.onAllNodesWithText("code=200, memberNo=m-5", substring = true).fetchSemanticsNodes().size)
            assertNotEquals("INVALID_TOKEN_FOR_TEST", JwtTokenManager.accessToken)
        }
    }

    @Test
    fun healthConnectOpensTheRationaleWhichClosesOnConfirm() {
        // Health Connect opens an app's rationale with this action; resolving it within the app's
        // package checks that the manifest points it at PermissionsRationaleActivity.
        val show = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(app.packageName)
        val target = app.packageManager.resolveActivity(show, 0)!!.activityInfo
        assertEquals(PermissionsRationaleActivity::class.java.name, target.name)

        ActivityScenario.launch<PermissionsRationaleActivity>(show.setClassName(app, target.name)).use { scenario ->
            compose.onNodeWithText("걸음수 데이터 이용 안내").assertExists()
            compose.onNodeWithText("확인").performClick()
            // isFinishing after the click shows that confirming called finish on the activity.
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
