/*
 * Runs the given success callback once and does nothing else.
 */
package com.pelrerio.platform.viewmodel

internal fun endGpsMission1Success(
    onSuccess: () -> Unit
) {
    onSuccess()
}
