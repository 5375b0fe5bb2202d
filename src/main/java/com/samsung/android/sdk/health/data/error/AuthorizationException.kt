/*
 * Authorization failure exception, built only inside this module; its code may be null.
 */
package com.samsung.android.sdk.health.data.error

class AuthorizationException internal constructor(errorCode: Int?, errorMessage: String) :
    HealthDataException(errorCode, errorMessage)
