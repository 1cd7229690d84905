/*
 * Defines an Error-typed event that carries a string code and a message, with shared error code
 * constants.
 */
package com.garrilio.core

import com.nanorep.sdkcore.utils.Event
import com.nanorep.sdkcore.utils.NRError

class ErrorEvent @JvmOverloads constructor(var code: String, var message: String?, data: Any? = null, postEvent: (() -> Unit)? = null) : Event(Error, data, postEvent) {

    companion object {
        const val InvalidContext = "context_not_valid"
        const val LiveChatError = "live_chat_error"
        const val ChatCommunicationError = "communication_with_server_error"
        const val ChatStartError = "chat_start_error"
        const val InvalidChatMessage = "invalid_chat_message"
        const val TemporaryDisconnection = "temporary_disconnection"
    }

    @JvmOverloads
    constructor(error: NRError, postEvent: (() -> Unit)? = null): this(error.errorCode, error.reason ?: error.description, error, postEvent)

}
