// Stand-in for the Samsung Health data SDK (not served by any registry here): read and
// aggregate requests and their builders.
package com.samsung.android.sdk.health.data.request

import com.samsung.android.sdk.health.data.data.HealthDataPoint

class ReadDataRequest<T> internal constructor(
    val dataType: DataType,
    val timeFilter: LocalTimeFilter?,
    val idFilter: IdFilter?,
    val ordering: Ordering
) {
    class Builder<T> internal constructor(private val dataType: DataType) {
        private var timeFilter: LocalTimeFilter? = null
        private var idFilter: IdFilter? = null
        private var ordering = Ordering.ASC

        fun setLocalTimeFilter(filter: LocalTimeFilter): Builder<T> = apply { timeFilter = filter }
        fun setIdFilter(filter: IdFilter): Builder<T> = apply { idFilter = filter }
        fun setOrdering(ordering: Ordering): Builder<T> = apply { this.ordering = ordering }
        fun build(): ReadDataRequest<T> = ReadDataRequest(dataType, timeFilter, idFilter, ordering)
    }
}

/** How the values of one data type are reduced to a single value per group. */
class AggregateOperation<T>(val dataType: DataType, internal val reduce: (List<HealthDataPoint>) -> T) {
    val requestBuilder: AggregateRequest.Builder<T> get() = AggregateRequest.Builder(this)
}

class AggregateRequest<T> internal constructor(
    val operation: AggregateOperation<T>,
    val timeFilter: LocalTimeFilter,
    val group: LocalTimeGroup?,
    val ordering: Ordering
) {
    class Builder<T> internal constructor(private val operation: AggregateOperation<T>) {
        private var timeFilter: LocalTimeFilter? = null
        private var group: LocalTimeGroup? = null
        private var ordering = Ordering.ASC

        fun setLocalTimeFilter(filter: LocalTimeFilter): Builder<T> = apply { timeFilter = filter }
        fun setLocalTimeFilterWithGroup(filter: LocalTimeFilter, group: LocalTimeGroup): Builder<T> =
            apply { timeFilter = filter; this.group = group }
        fun setOrdering(ordering: Ordering): Builder<T> = apply { this.ordering = ordering }
        fun build(): AggregateRequest<T> =
            AggregateRequest(operation, requireNotNull(timeFilter) { "time filter is required" }, group, ordering)
    }
}
