/*
 * Upload event built either as progress, holding FileUploadInfo and a progress value, or as
 * results, holding an UploadResult; fileUploadInfo reads whichever one is present.
 */
package com.garrilio.core

import com.nanorep.sdkcore.utils.Event

class UploadEvent private constructor(val desc: String, data: Any? = null) : Event("upload", data) {

    val results: UploadResult?
        get() = data as? UploadResult

    val fileUploadInfo: FileUploadInfo?
        get() = results?.data ?: (data as? FileUploadInfo)

    var progress = 0

    /**
     * The progress value is assigned after delegation, because the private constructor does not
     * take it.
     */
    constructor(progress: Int, fileUploadInfo: FileUploadInfo) : this(UploadProgress, fileUploadInfo) {
        this.progress = progress
    }

    constructor(results: UploadResult) : this(UploadResults, results)

    companion object {
        const val UploadResults = "results"
        const val UploadProgress = "progress"
    }
}
