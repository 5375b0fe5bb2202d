/*
 * Adapts a Boolean continuation into a plain function callback that resumes it with the passed
 * result.
 */
package com.pelrerio.platform.worker

import kotlin.coroutines.resume

class CompressAndUploadContinuationCallback(private val continuation: kotlin.coroutines.Continuation<Boolean>) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        continuation.resume(success)
    }
}
