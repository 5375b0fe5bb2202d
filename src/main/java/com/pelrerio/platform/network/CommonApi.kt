package com.pelrerio.platform.network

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

/**
 * 공통 API
 */
interface CommonApi {
    /**
     * 버전 조회
     */
    @GET("/api/common/version/")
    suspend fun getVersion(
        @Query("appVersion") appVersion: String,
        @Query("platformDiv") platformDiv: String,
    ): VersionResponse

    /**
     * 파일 업로드
     */
    @Multipart
    @POST("/api/common/file/upload")
    suspend fun uploadFile(
        @Part file: MultipartBody.Part
    ): FileUploadResponse

    /**
     * 파일 정보 조회
     */
    @GET("/api/common/file/{fileId}")
    suspend fun getFileInfo(
        @Path("fileId") fileId: String
    ): FileInfoResponse
}
