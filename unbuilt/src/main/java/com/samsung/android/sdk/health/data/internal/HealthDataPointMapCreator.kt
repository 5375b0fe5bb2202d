/*
 * Rebuilds a HealthDataPointMap from a Parcel by reading the entry count and then, for each entry,
 * the key, the list size and that many points, in the same order HealthDataPointMap.writeToParcel
 * writes them.
 */
package com.samsung.android.sdk.health.data.internal

import android.os.Parcel
import android.os.Parcelable
import com.samsung.android.sdk.health.data.data.HealthDataPoint

internal class HealthDataPointMapCreator : Parcelable.Creator<HealthDataPointMap> {
    override fun createFromParcel(parcel: Parcel): HealthDataPointMap {
        val mapSize = parcel.readInt()
        // A LinkedHashMap keeps the entries in the order they were written, matching the ordered
        // map the writer iterated.
        val map = LinkedHashMap<Parcelable?, List<HealthDataPoint>>(mapSize)
        repeat(mapSize) {
            // Keys are read with the map class's class loader and may come back null, which the
            // nullable key type allows.
            val key = parcel.readParcelable<Parcelable>(HealthDataPointMap::class.java.classLoader)
            val listSize = parcel.readInt()
            val value = ArrayList<HealthDataPoint>(listSize)
            repeat(listSize) {
                value.add(HealthDataPoint.CREATOR.createFromParcel(parcel))
            }
            // A repeated key replaces the earlier list, but both lists were already read in full,
            // so later reads still line up with the parcel.
            map[key] = value
        }
        return HealthDataPointMap(map)
    }

    override fun newArray(size: Int): Array<HealthDataPointMap?> {
        return arrayOfNulls(size)
    }
}
