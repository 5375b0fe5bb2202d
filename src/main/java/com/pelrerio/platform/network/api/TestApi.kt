/*
 * Returns the raw ResponseBody without Gson parsing; the caller must close it.
 */
package com.pelrerio.platform.network.api

import okhttp3.ResponseBody
import retrofit2.http.GET

interface TestApi {
    @GET("/api/challenge/ongoing")
    suspend fun getOngoingChallenges(): ResponseBody
}
