// Stand-in for the Samsung Health data SDK (not served by any registry here): read and aggregate
// results (aggregates are data.AggregatedData).
package com.samsung.android.sdk.health.data.response

class DataResponse<T>(val dataList: List<T>)
