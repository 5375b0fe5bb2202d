/*
 * String values for permission states, returned by PermissionManager checks and callbacks.
 */
package com.pelrerio.platform.manager

object PermissionStatus {
    const val GRANTED = "granted"
    const val DENIED = "denied"
    const val PERMANENTLY_DENIED = "permanently_denied"
    const val NOT_REQUIRED = "not_required"
}
