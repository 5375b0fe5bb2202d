package com.pelrerio.platform.utils

import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.protocol.User

/**
 * Reports to Sentry with the extras as tags; does nothing while Sentry is not initialised.
 */
object SentryUtils {
    fun captureMessage(message: String, extras: Map<String, String?> = emptyMap(), level: SentryLevel = SentryLevel.INFO) {
        Sentry.captureMessage(message, level) { scope -> extras.forEach { (key, value) -> scope.setTag(key, value ?: "null") } }
    }

    fun captureMessage(message: String, level: SentryLevel) = captureMessage(message, emptyMap(), level)

    fun captureException(throwable: Throwable, message: String? = null) {
        Sentry.captureException(throwable) { scope -> message?.let { scope.setTag("message", it) } }
    }

    fun setUser(memberNo: String) {
        Sentry.setUser(User().apply { id = memberNo })
    }

    fun clearUser() {
        Sentry.setUser(null)
    }
}
