package com.pelrerio.platform.screens

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.naver.maps.geometry.LatLng
import com.naver.maps.map.MapView
import com.naver.maps.map.NaverMap
import com.pelrerio.platform.PageDriver
import com.pelrerio.platform.PelreRioApp
import com.pelrerio.platform.activity.NativeActivity
import com.pelrerio.platform.manager.JwtTokenManager
import com.pelrerio.platform.manager.MemberManager
import com.pelrerio.standin.ServerStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the page and the phone for the native screens: a signed-in page opens a route with
 * goNativeNavigation, Android starts the activity it asks for, and the phone reports fixes of
 * [position] as time passes.
 */
class NativeScreens(private val compose: ComposeTestRule, server: ServerStandIn, memberNo: String = "m-3") {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    val page: PageDriver
    lateinit var activity: NativeActivity
    var position = LatLng(37.5, 127.0)
    /** The altitude each next fix reports (with a good vertical accuracy); none while null. */
    var altitude: Double? = null

    init {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        page = PageDriver()
        val (access, refresh) = server.login(memberNo)
        JwtTokenManager.saveTokens(app, access, refresh)
        compose.mainClock.advanceTimeBy(6_000) // the splash
        page.awaitUntil { MemberManager.memberNo == memberNo && PelreRioApp.isSplashCompleted.value }
    }

    fun open(route: String, params: String = "{}"): NativeActivity {
        page.call("goNativeNavigation", """{"routeName":"$route","params":$params}""")
        lateinit var intent: Intent
        check(page.awaitUntil { shadowOf(page.activity).nextStartedActivity?.also { intent = it } != null })
        activity = Robolectric.buildActivity(NativeActivity::class.java, intent).setup().get()
        return activity
    }

    /** The map the screen draws on. */
    val map: NaverMap
        get() {
            fun View.find(): MapView? = this as? MapView
                ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find() } }
            var map: NaverMap? = null
            activity.window.decorView.find()!!.getMapAsync { map = it }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            return map!!
        }

    /** Lets [seconds] pass, with a fix every half second; [move] gives each next position. */
    fun walk(seconds: Double, move: (LatLng) -> LatLng = { it }) {
        repeat((seconds * 2).toInt()) {
            position = move(position)
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = position.latitude; longitude = position.longitude; accuracy = 5f; speed = 2.5f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                this@NativeScreens.altitude?.let { altitude = it; verticalAccuracyMeters = 3f }
            })
            compose.mainClock.advanceTimeBy(500)
            page.settle(450)
        }
    }

    /** Stays put until [condition] holds, for at most [seconds]. */
    fun awaitUntil(seconds: Double = 10.0, condition: () -> Boolean): Boolean {
        repeat((seconds * 2).toInt()) {
            if (condition()) return true
            walk(0.5)
        }
        return condition()
    }

    fun waitFor(text: String, seconds: Double = 10.0) =
        awaitUntil(seconds) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}

/** About [meters] further north. */
fun LatLng.north(meters: Double) = LatLng(latitude + meters / 111_320.0, longitude)
