package com.pelrerio.platform.screens

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.standin.ServerStandIn
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExerciseHomeTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = ServerStandIn(URI(ServerConfig.apiBaseUrl).port)

    @After
    fun stop() = server.close()

    @Test
    fun exerciseHomeFollowsMeOnTheMapAndLeavesOnASecondBack() {
        val screens = NativeScreens(compose, server)
        val home = screens.open("exercise")
        screens.walk(2.0) { it.north(3.0) }
        val map = screens.map
        assertTrue(map.locationOverlay.position.distanceTo(screens.position) < 10)
        // The camera target must equal the overlay position exactly, which is what following means
        // here.
        assertEquals(map.locationOverlay.position, map.cameraPosition.target)
        assertNotNull(map.locationOverlay.icon)

        home.onBackPressedDispatcher.onBackPressed()
        // Half a second passes between the presses, and the first press alone must leave the
        // activity running.
        screens.walk(0.5)
        assertFalse(home.isFinishing)
        home.onBackPressedDispatcher.onBackPressed()
        assertTrue(home.isFinishing)
    }
}
