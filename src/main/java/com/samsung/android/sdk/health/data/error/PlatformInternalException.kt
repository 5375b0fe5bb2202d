/*
 * Internal platform fault exception, built only inside this module; it can wrap an underlying
 * cause.
 */
package com.samsung.android.sdk.health.data.error

class PlatformInternalException internal constructor(
    errorCode: Int?,
    errorMessage: String,
    cause: Throwable? = null
) : HealthDataException(errorCode, errorMessage, cause)
