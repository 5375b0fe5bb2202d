/*
 * Copies images behind content URIs into cache files and uploads each as a multipart part named
 * "file" through CommonRepository, treating the response's result as the file id. The multi-image
 * path uploads URIs one by one, looks up file info for each id, and passes a JSON summary to a
 * callback. handleFileUploadResult fetches the info for one id and passes it as a JSON string
 * argument to a named JavaScript function in a WebView. createImageUri adds a JPEG entry to
 * MediaStore and returns its URI.
 */
package com.pelrerio.platform.utils

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebView
import com.google.gson.Gson
import com.pelrerio.platform.model.dto.common.response.FileUploadResponse
import com.pelrerio.platform.repository.CommonRepository
import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject
import timber.log.Timber

object ImageUploadUtils {
    
    /**
     * Uri의 이미지를 업로드 후 fileId 반환
     */
    suspend fun uploadImageFromUri(context: Context, uri: Uri): Result<String> = withContext(
        Dispatchers.IO) {
        // runCatching turns a failed open, copy or upload into Result.failure, which is logged
        // below instead of thrown, so callers must check the Result.
        runCatching {
            val inputStream = context.contentResolver.openInputStream(uri)
                ?: throw IllegalArgumentException("Cannot open input stream for URI: $uri")
            // The .jpg suffix is fixed whatever the source type is, while the Content-Type sent
            // below comes from the resolver.
            val tempFile = File(context.cacheDir, "upload_${System.currentTimeMillis()}.jpg")

            // Both streams are closed here, so the copy is finished before asRequestBody reads the
            // file.
            inputStream.use { input ->
                SentryFileOutputStream.Factory.create(FileOutputStream(tempFile), tempFile).use { output ->
                    input.copyTo(output)
                }
            }

            // Content-Type 직접 가져오기
            val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
            // toMediaTypeOrNull gives null for a malformed type string, and the body is then sent
            // without a media type.
            val requestBody = tempFile.asRequestBody(mimeType.toMediaTypeOrNull())
            val part = MultipartBody.Part.createFormData("file", tempFile.name, requestBody)

            // API 호출
            val response: FileUploadResponse = CommonRepository.uploadFile(part)
            Timber.d("Upload success result: ${response.result}")
            // This value becomes Result.success, so a successful call yields the server's fileId
            // string.
            response.result // fileId 반환
        }.onFailure {
            Timber.d("Upload failure: ${it.message}")
        }
    }


    fun createImageUri(context: Context): Uri {
        val imageName = "temp_image_${System.currentTimeMillis()}.jpg"
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, imageName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        }
        // The !! throws NullPointerException if MediaStore refuses the insert and returns null.
        return context.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            contentValues
        )!!
    }
    
    /**
     * 다중 이미지(Uri) 업로드 후 파일 정보 JSON 문자열을 onResult로 전달
     * @param onResult 성공 여부와 파일 정보 JSON 문자열 반환
     */
    suspend fun uploadMultipleImagesFromUris(
        context: Context,
        uris: List<Uri>,
        onResult: (Boolean, String?) -> Unit = { _, _ -> }
    ) {
        Timber.d("uploadMultipleImagesFromUris uris count = ${uris.size}")
        // An empty list reports failure at once, before any dispatcher switch or network call.
        if (uris.isEmpty()) {
            onResult(false, null)
            return
        }
        withContext(Dispatchers.IO) {
            try {
                val fileInfoList = mutableListOf<Map<String, Any>>()

                // URIs are processed in order, and the first failed upload or lookup ends the
                // loop. With three URIs and the second upload failing, onResult(false, null) is
                // sent after one full upload and lookup, and the third URI is never tried.
                for (i in uris.indices) {
                    val uri = uris[i]
                    // 이미지 업로드 -> fileId 반환
                    val fileId = uploadImageFromUri(context, uri).getOrNull()
                    if (fileId == null) {
                        Timber.d("Upload $i failed")
                        onResult(false, null)
                        // Each path calls onResult exactly once and then leaves the withContext
                        // block.
                        return@withContext
                    } else {
                        Timber.d("Upload $i success: $fileId")
                    }

                    // fileId로 파일 정보 조회
                    val fileInfoResponse = CommonRepository.getFileInfo(fileId)
                    val fileInfo = fileInfoResponse.result

                    if (fileInfo == null) {
                        Timber.d("Failed to get file info for $i")
                        onResult(false, null)
                        return@withContext
                    }

                    // mimeType is rebuilt from the extension, so "png" gives "image/png".
                    // thumbnailUrl falls back to filePath when there is no thumbnail.
                    fileInfoList.add(
                        mapOf(
                            "id" to fileInfo.fileId,
                            "originalName" to fileInfo.fileName,
                            "size" to fileInfo.fileSize,
                            "mimeType" to "image/${fileInfo.extension}",
                            "url" to fileInfo.filePath,
                            "thumbnailUrl" to (fileInfo.thumbnailPath ?: fileInfo.filePath)
                        )
                    )
                    Timber.d("File info retrieved for $i: ${fileInfo.fileName}")
                }

                // count always equals uris.size here, because any failure has already returned.
                val responseMap = mapOf(
                    "success" to true,
                    "message" to "다중 이미지 업로드 성공",
                    "count" to fileInfoList.size,
                    "files" to fileInfoList
                )

                val responseJson = Gson().toJson(responseMap)
                // onResult runs on an IO thread, so a callback that touches the UI must switch
                // threads itself.
                onResult(true, responseJson)

            } catch (e: Exception) {
                Timber.d("uploadMultipleImagesFromUris failed: ${e.message}")
                onResult(false, null)
            }
        }
    }

    suspend fun handleFileUploadResult(
        context: Context,
        fileId: String,
        callbackFn: String?,
        webView: WebView?
    ) {
        try {
            val fileInfoResponse = CommonRepository.getFileInfo(fileId)
            // On success the whole response object is serialized, not only its result.
            val json = if (fileInfoResponse.result != null) Gson().toJson(fileInfoResponse) else Gson().toJson(
                mapOf("success" to false, "message" to "File info not found")
            )
            // quote turns the JSON into an escaped JavaScript string literal, so the page function
            // receives a string it must parse, not an object.
            val quotedJson = JSONObject.quote(json)
            // Nothing is sent when callbackFn or webView is null. Android requires
            // evaluateJavascript on the main thread, and this function does not switch
            // dispatchers.
            callbackFn?.let { fn ->
                webView?.evaluateJavascript("$fn($quotedJson)", null)
            }
        } catch (e: Exception) {
            // The error path sends the same success/message shape as the not-found case.
            val errorJson = Gson().toJson(mapOf("success" to false, "message" to e.message))
            val quotedError = JSONObject.quote(errorJson)
            callbackFn?.let { fn ->
                webView?.evaluateJavascript("$fn($quotedError)", null)
            }
        }
    }
}
