/*
 * Parcelable wrapper around an insertion-ordered map from a nullable Parcelable key to lists of
 * HealthDataPoint, so the map can travel in a Parcel. writeToParcel lays out the entries in the
 * order that HealthDataPointMapCreator reads them back through CREATOR.
 */
package com.samsung.android.sdk.health.data.internal

import android.os.Parcel
import android.os.Parcelable
import com.samsung.android.sdk.health.data.data.HealthDataPoint

internal class HealthDataPointMap(
    healthDataPoints: LinkedHashMap<Parcelable?, List<HealthDataPoint>>
) : Parcelable {
    @JvmField
    val healthDataPoints: Map<Parcelable?, List<HealthDataPoint>> = healthDataPoints

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(healthDataPoints.size)
        // Each entry is written as the key through writeParcelable, then the list size, then each
        // point written directly with no class marker; for example, one key with two points writes
        // the count 1, then the key, 2, point, point.
        healthDataPoints.forEach { dest.writeParcelable(it.key, flags) ;it.value.let { list ->
            dest.writeInt(list.size)
            list.forEach { it.writeToParcel(dest, flags) }
        }}
    }

    internal companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HealthDataPointMap> = HealthDataPointMapCreator()
    }
}
