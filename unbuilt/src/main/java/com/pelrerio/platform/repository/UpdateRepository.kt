/*
 * Builds the version-check request through the shared Retrofit update API, passing two fixed
 * string arguments; callers execute or enqueue the Call.
 */
package com.pelrerio.platform.repository

import com.pelrerio.platform.model.UpdateCheckResponse
import com.pelrerio.platform.network.RetrofitClient
import retrofit2.Call
import unnamed.UpdateApi

object UpdateRepository {
    private val api: UpdateApi = RetrofitClient.updateApi

    fun checkVersion(): Call<UpdateCheckResponse> {
        return api.checkVersion(
            "1.1.100",
            "AND"
        )
    }
}
