/*
 * Converts a DeviceType into a pair of enum ordinals and back again. The first value is a
 * DeviceGroup ordinal, and the second is an AccessoryType ordinal, or -1 when the type is itself a
 * group. fromOrdinals reverses toPair, and ordinals it cannot place resolve to the constant at
 * index 0.
 */
package com.samsung.android.sdk.health.data.internal

import com.samsung.android.sdk.health.data.device.AccessoryType
import com.samsung.android.sdk.health.data.device.DeviceGroup
import com.samsung.android.sdk.health.data.device.DeviceType

internal object DeviceTypeMapper {

    /**
     * Every type that is not a DeviceGroup is cast to AccessoryType and paired with the ACCESSORY
     * ordinal; DeviceGroup.ACCESSORY itself gives (ACCESSORY.ordinal, -1), and a type of neither
     * kind throws ClassCastException.
     */
    @JvmStatic
    fun toPair(deviceType: DeviceType): Pair<Int, Int> {
        return when (deviceType) {
            is DeviceGroup -> deviceType.ordinal to -1
            else -> DeviceGroup.ACCESSORY.ordinal to (deviceType as AccessoryType).ordinal
        }
    }

    /**
     * Passes -1 as the type ordinal, so the ACCESSORY ordinal yields DeviceGroup.ACCESSORY rather
     * than an accessory type.
     */
    @JvmStatic
    fun fromGroupOrdinal(groupOrdinal: Int): DeviceType =
        fromOrdinals(groupOrdinal, -1)

    @JvmStatic
    fun fromOrdinals(groupOrdinal: Int, typeOrdinal: Int): DeviceType {
        return if (groupOrdinal == DeviceGroup.ACCESSORY.ordinal) {
            // -1 in the second slot marks the ACCESSORY group itself, matching what toPair
            // produces for DeviceGroup.ACCESSORY.
            if (typeOrdinal == -1) {
                DeviceGroup.ACCESSORY
            } else {
                // The check is > 0, so 0, negative ordinals and ordinals at or past the size all
                // read index 0; for example, typeOrdinal 7 with five constants yields the first
                // AccessoryType.
                val enumConstants = AccessoryType::class.java.enumConstants
                // Ordinals outside the known range fall back to the first constant.
                val approximateEnum = enumConstants?.get(if (typeOrdinal > 0 && typeOrdinal < enumConstants.size) typeOrdinal else 0)
                (approximateEnum ?: AccessoryType.UNKNOWN) as AccessoryType
            }
        } else {
            val enumConstants = DeviceGroup::class.java.enumConstants
            // Every group ordinal except ACCESSORY's resolves here by the same rule; for example,
            // -1 or an ordinal past the last constant returns the DeviceGroup at index 0.
            val approximateEnum = enumConstants?.get(if (groupOrdinal > 0 && groupOrdinal < enumConstants.size) groupOrdinal else 0)
            approximateEnum ?: DeviceGroup.OTHER
        }
    }
}
