/*
 * Integer error codes carried by this module's exceptions, grouped by thousands: 1000s input and
 * caller, 2000s permission and access, 3000s platform state, 9000s internal, storage and
 * connection faults.
 */
package com.samsung.android.sdk.health.data.error

internal object ErrorCode {
    /**
     * Values must stay distinct, since callers branch on them with when, where the first matching
     * branch wins.
     */
    const val ERR_INVALID_UID = 1000
    const val ERR_INVALID_INPUT = 1001
    const val ERR_INVALID_CALLER = 1002

    const val ERR_NO_USER_PERMISSION = 2000
    const val ERR_UNSUPPORTED_OPERATION = 2001
    const val ERR_NO_OWNERSHIP_TO_WRITE = 2002
    const val ERR_ACCESS_CONTROL = 2003
    const val ERR_INVALID_PLATFORM_SIGNATURE = 2004
    const val ERR_CHILD_ACCOUNT_ACCESS = 2005

    /**
     * Only these four codes get a branch in ResolvablePlatformException.resolve; any other code
     * makes it do nothing.
     */
    const val ERR_PLATFORM_NOT_INSTALLED = 3000
    const val ERR_OLD_VERSION_PLATFORM = 3001
    const val ERR_PLATFORM_DISABLED = 3002
    const val ERR_PLATFORM_NOT_INITIALIZED = 3003

    const val ERR_DB_ERROR = 9000
    const val ERR_INVALID_ENCRYPTION_KEY = 9001
    const val ERR_OUT_OF_SPACE = 9002
    const val ERR_INTERNAL_ERROR = 9003
    const val ERR_CONNECTION_FAIL = 9004
    const val ERR_INTERRUPTED = 9005
    const val ERR_CONNECTION_TIMEOUT = 9006
}
