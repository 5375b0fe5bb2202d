/*
 * Holds one file's metadata; only thumbnailPath is declared nullable.
 */
package com.pelrerio.platform.model.dto.common.response

data class FileInfo(
    val fileId: String,
    val filePath: String,
    val fileName: String,
    val extension: String,
    val fileSize: Long,
    val thumbnailPath: String?
)
