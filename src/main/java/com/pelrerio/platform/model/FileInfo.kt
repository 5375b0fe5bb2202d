/*
 * Describes one stored file: id, path, name, extension, size, optional thumbnail.
 */
package com.pelrerio.platform.model

data class FileInfo(
    val fileId: String,
    val filePath: String,
    val fileName: String,
    val extension: String,
    val fileSize: Long,
    val thumbnailPath: String?
)
