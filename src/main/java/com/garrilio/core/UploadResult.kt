/*
 * Upload outcome that pairs the FileUploadInfo with an optional NRError through DataStructure;
 * toString prints both, ending in "error:null" when there is no error.
 */
package com.garrilio.core

import com.nanorep.sdkcore.utils.DataStructure
import com.nanorep.sdkcore.utils.NRError

open class UploadResult @JvmOverloads constructor(uploadInfo: FileUploadInfo, error: NRError? = null) : DataStructure<FileUploadInfo>(uploadInfo, error) {

    override fun toString(): String {
        return "uploadInfo:$data, error:$error"
    }
}
