/*
 * Wraps the common API for file upload, file lookup and a version check.
 */
package com.pelrerio.platform.repository

import com.pelrerio.platform.model.dto.common.response.FileInfoResponse
import com.pelrerio.platform.model.dto.common.response.FileUploadResponse
import com.pelrerio.platform.model.dto.common.response.VersionResponse
import com.pelrerio.platform.network.RetrofitClient
import okhttp3.MultipartBody

object CommonRepository {

    private val api = RetrofitClient.commonApi

    suspend fun uploadFile(
        file: MultipartBody.Part
    ): FileUploadResponse = api.uploadFile(file)

    suspend fun getFileInfo(
        fileId: String
    ): FileInfoResponse = api.getFileInfo(fileId)

    suspend fun checkVersion(): VersionResponse {
        // Both values are hardcoded rather than taken from the build or the caller, so
        // checkVersion always sends the same pair.
        val clientAppVersion = "1.3.19"
        val deviceType = "AND"
        return api.getVersion(clientAppVersion, deviceType)
    }
}
