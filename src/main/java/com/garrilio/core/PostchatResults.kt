/*
 * Holds post-chat form results under the "PostChatForm" form type, plus transcript request
 * details.
 */
package com.garrilio.core

import com.nanorep.sdkcore.utils.NRError

class PostchatResults(error: NRError? = null) : FormResults("PostChatForm", error) {

    var transcriptForm: Boolean = false
    var transcriptEmail: String? = null
}
