/*
 * Exposes DeviceRegistrationRequest.Companion.registerDevice as a two-argument function. It passes
 * the Device and the String in that order and returns the DeviceRegistrationRequest it produces.
 */
package com.samsung.android.sdk.health.data.request

import com.samsung.android.sdk.health.data.device.Device

class DeviceRegistrationCompanionRegister(
    private val receiver: DeviceRegistrationRequest.Companion,
) : (Device, String) -> DeviceRegistrationRequest {
    override fun invoke(p1: Device, p2: String): DeviceRegistrationRequest = receiver.registerDevice(p1, p2)
}
