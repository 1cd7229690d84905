/*
 * The default create returns a new BoldLiveUploader only for BoldScope, and null for NanoBotScope
 * or any other scope.
 */
package com.garrilio.core

import com.nanorep.sdkcore.model.StatementScope

interface UploaderFactory {


    fun create(scope: StatementScope): BoldLiveUploader? {
        return when (scope) {
            StatementScope.BoldScope -> BoldLiveUploader()
            StatementScope.NanoBotScope -> null
            else -> null
        }
    }
}
