/*
 * Checks how apiCall routes a response envelope by its code. A 200 goes to onSuccess, and a 400
 * opens the global dialog with the server's message. A 500 shows an error dialog, or calls onError
 * when one is given. Other codes do nothing, and a thrown block shows a network dialog or calls
 * onError. The call helper dismisses the dialog before each run, so each triple reflects only that
 * run.
 */
package com.pelrerio.platform.rules

import com.pelrerio.platform.model.dto.exercise.response.ExerciseStartResponse
import com.pelrerio.platform.model.dto.exercise.response.ExerciseStartResult
import com.pelrerio.platform.ui.components.globalDialogState
import com.pelrerio.platform.utils.apiCall
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ApiEnvelopeTest {
    /** Runs one apiCall and reports what reached onSuccess, onError and the dialog. */
    private fun call(onError: Boolean = false, block: suspend () -> ExerciseStartResponse): Triple<String?, Boolean, String?> {
        var success: String? = null
        var errored = false
        globalDialogState.dismiss()
        runBlocking {
            // Unconfined starts the launched work in this thread; the join below waits for
            // anything that suspended.
            val scope = CoroutineScope(Dispatchers.Unconfined)
            scope.apiCall(
                onError = if (onError) ({ errored = true }) else null,
                onSuccess = { result: ExerciseStartResult? -> success = result?.exerciseNo },
                block = block
            )
            // Reading the results before apiCall's children finish could report a half-done call.
            scope.coroutineContext.job.children.forEach { it.join() }
        }
        return Triple(success, errored, globalDialogState.currentData?.message)
    }

    @Test
    fun envelopeCodesPickTheCallbackOrTheDialog() {
        assertEquals(Triple("E1", false, null), call { ExerciseStartResponse(200, ExerciseStartResult("E1")) })
        // The message means "There is already an exercise in progress"; a 400 shows the server's
        // own text.
        assertEquals(Triple(null, false, "이미 진행 중인 운동이 있습니다."), call { ExerciseStartResponse(400, null, "이미 진행 중인 운동이 있습니다.") })
        // Only success and errored are compared here; the 500 dialog is checked next by its title
        // "오류" (Error).
        assertEquals(null to false, call { ExerciseStartResponse(500, null) }.let { it.first to it.second })
        assertEquals("오류", globalDialogState.currentData?.title)
        assertEquals(Triple(null, true, null), call(onError = true) { ExerciseStartResponse(500, null) })
        // Codes without a rule are only logged.
        assertEquals(Triple(null, false, null), call { ExerciseStartResponse(404, null) })
        // A failed request shows the network dialog, or goes to onError when there is one.
        assertEquals("네트워크 오류", call { throw IOException("offline") }.let { globalDialogState.currentData?.title })
        // With onError given, the network failure leaves no dialog message.
        assertFalse(call(onError = true) { throw IOException("offline") }.third != null)
    }
}
