/*
 * Declares file upload, file lookup by id and an app version check.
 */
package com.pelrerio.platform.network.api

import com.pelrerio.platform.model.dto.common.response.FileInfoResponse
import com.pelrerio.platform.model.dto.common.response.FileUploadResponse
import com.pelrerio.platform.model.dto.common.response.VersionResponse
import okhttp3.MultipartBody
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface CommonApi {
    @Multipart
    @POST("/api/common/file/upload")
    suspend fun uploadFile(
        @Part file: MultipartBody.Part
    ): FileUploadResponse
    
    @GET("/api/common/file/{fileId}")
    suspend fun getFileInfo(@Path("fileId") fileId: String): FileInfoResponse

    /**
     * Both arguments are non-null, so both are always appended as URL-encoded query parameters
     * after the trailing slash.
     */
    @GET("/api/common/version/")
    suspend fun getVersion(
        @Query("appVersion") appVersion: String,
        @Query("platformDiv") platformDiv: String
    ): VersionResponse
}
