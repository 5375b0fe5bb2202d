package com.pelrerio.platform.jobs

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import com.pelrerio.platform.PageDriver
import com.pelrerio.platform.manager.JwtTokenManager
import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.standin.ServerStandIn
import java.io.ByteArrayInputStream
import java.net.URI
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoUploadTest {
    private val server = ServerStandIn(URI(ServerConfig.apiBaseUrl).port)

    @After
    fun stop() = server.close()

    @Test
    fun pickedPhotoIsUploadedAndItsFileInfoAnswersThePage() {
        val page = PageDriver()
        val (access, refresh) = server.login("m-1")
        JwtTokenManager.saveTokens(page.activity, access, refresh)
        // Nine bytes, so fileSize must come out as 9.
        val photo = byteArrayOf(-1, -40, -1, -32, 1, 2, 3, 4, 5)
        val uri = Uri.parse("content://com.example.gallery/photos/42")
        shadowOf(page.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(photo))

        // takePhoto (gallery) opens the picker; the user picks the photo.
        val callback = page.call("takePhoto", """{"method":0}""")
        // The picker is launched asynchronously after the call, so the test polls until an
        // activity for result has been started instead of reading it at once.
        page.awaitUntil { shadowOf(page.activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(page.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // A single pick comes back as the result's data URI; the multi-pick below uses ClipData
        // instead.
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        val info = JSONObject(page.answerTo(callback, 20_000)!!).getJSONObject("result")
        assertEquals(photo.size, info.getInt("fileSize"))
        // Reading filePath back shows the server stored exactly the bytes streamed from the URI.
        assertArrayEquals(photo, URL(info.getString("filePath")).readBytes())

        // takePhotos opens the photo picker for several photos; both picked photos are uploaded.
        val second = Uri.parse("content://com.example.gallery/photos/43")
        shadowOf(page.activity.contentResolver).registerInputStream(second, ByteArrayInputStream(byteArrayOf(7, 7)))
        val many = page.call("takePhotos", """{"maxCount":3}""")
        page.awaitUntil { shadowOf(page.activity).peekNextStartedActivityForResult() != null }
        val multiPicker = shadowOf(page.activity).nextStartedActivityForResult
        // The first clip item carries the first URI and addItem appends the second, so the job
        // gets two picks although maxCount allows three.
        val picked = Intent().apply { clipData = ClipData.newRawUri("", uri).apply { addItem(ClipData.Item(second)) } }
        shadowOf(page.activity).receiveResult(multiPicker.intent, Activity.RESULT_OK, picked)
        val files = JSONObject(page.answerTo(many, 20_000)!!)
        assertEquals(2, files.getInt("count"))
        // Index 1 is the second pick, whose stream holds two bytes.
        assertEquals(2, files.getJSONArray("files").getJSONObject(1).getInt("size"))
    }
}
