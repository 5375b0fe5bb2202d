/*
 * Invalid request exception, built only internally; unlike its siblings, its code is never null.
 */
package com.samsung.android.sdk.health.data.error

class InvalidRequestException internal constructor(errorCode: Int, errorMessage: String) :
    HealthDataException(errorCode, errorMessage)
