package com.pelrerio.platform.web

import com.pelrerio.platform.PageDriver
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    @Test
    fun setValueIsAnsweredAndGetValueReadsItBack() {
        val page = PageDriver()
        // A handler's return value goes to the callback as JSON, as the older bridge did.
        val stored = page.send("setValue", """{"key":"nickname","value":"runner"}""")
        // setValue returns a plain string, so the callback gets it JSON-encoded and it decodes
        // back to that string.
        assertEquals("Stored key=nickname", JSONTokener(stored).nextValue())
        // getValue answers with the stored key and value as JSON.
        assertEquals("""{"key":"nickname","value":"runner"}""", page.send("getValue", """{"key":"nickname"}"""))
    }
}
