/*
 * Toast and coroutine error helpers for health data calls. getExceptionHandler builds a
 * CoroutineExceptionHandler that starts resolution on the given activity when a resolvable
 * platform exception has a resolution. In every case, it then posts the exception text to the
 * LiveData.
 */
package com.samsung.android.health.sdk.sample.healthdiary.utils

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import com.samsung.android.sdk.health.data.error.ResolvablePlatformException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

fun getExceptionHandler(
    activity: Activity,
    exceptionResponse: MutableLiveData<String>
): CoroutineExceptionHandler{
    // Extending AbstractCoroutineContextElement with the CoroutineExceptionHandler key lets this
    // object be added to a coroutine context as its exception handler.
    return object:CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler){
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            if (exception is ResolvablePlatformException) {
                if (exception.hasResolution) {
                    exception.resolve(activity)
                }
            }
            // postValue makes this safe to call from any coroutine thread; an exception with no
            // message is posted as its string form.
            exceptionResponse.postValue(exception.message ?: exception.toString())
        }
    }
}
