/*
 * Declares an upload service contract along with progress and completion callback aliases; the
 * interface methods spell out the same function types inline instead of using the aliases.
 */
package com.garrilio.core

typealias ProgressHandler = (progress: Int) -> Unit
typealias UploadCompletion = (UploadResult) -> Unit

/**
 *  **Uploader** interface used to define upload service.
 */
interface Uploader {

    fun upload(fileInfo: FileUploadInfo,
               accountDetails: AccountDetails? = null,
               onProgress: ((progress: Int) -> Unit)? = null,
               uploadCompletion: ((UploadResult) -> Unit)?)

    fun activeUploads() : Int

    fun stop()
}
