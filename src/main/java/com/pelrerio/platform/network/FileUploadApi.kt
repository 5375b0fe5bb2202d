/*
 * Retrofit interface for the common file endpoints: a multipart POST uploads one file part, and a
 * GET fetches file info by an id placed into the path; callers execute or enqueue the returned
 * Calls.
 */
package com.pelrerio.platform.network

import com.pelrerio.platform.model.FileInfoResponse
import com.pelrerio.platform.model.FileUploadResponse
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface FileUploadApi {
    @Multipart
    @POST("/api/common/file/upload")
    fun uploadFile(@Part file: MultipartBody.Part): Call<FileUploadResponse>

    @GET("/api/common/file/{fileId}")
    fun getFileInfo(@Path("fileId") fileId: String): Call<FileInfoResponse>
}
