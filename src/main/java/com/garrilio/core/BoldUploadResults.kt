/*
 * Extends an upload result with an optional token, appended to the inherited string form.
 */
package com.garrilio.core

import com.nanorep.sdkcore.utils.NRError

class BoldUploadResults(uploadInfo: FileUploadInfo, val token: String? = null, error: NRError? = null) : UploadResult(uploadInfo, error) {
    override fun toString(): String = "${super.toString()}, token: $token"
}
