/*
 * Base unchecked exception; its message reads "code: text", so a null code prints "null: text".
 */
package com.samsung.android.sdk.health.data.error

open class HealthDataException(
    val errorCode: Int?,
    val errorMessage: String,
    cause: Throwable? = null
) : RuntimeException("$errorCode: $errorMessage", cause)
