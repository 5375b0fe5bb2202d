/*
 * Carries one snapshot of the location permission status together with its request callback.
 */
package com.pelrerio.platform.ui.components

data class LocationPermissionState(
    val isGranted: Boolean,
    val status: String,
    val requestPermissionWithAction: ((() -> Unit)?) -> Unit,
)
