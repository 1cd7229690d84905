/*
 * Internal callbacks for the unavailable flow: the reason with an optional form and the chat, the
 * submission result, and failures.
 */
package com.garrilio.bold.boldchat.visitor.api

import com.garrilio.core.UnavailableReason

internal interface ChatUnavailableFormListener {
    fun onChatUnavailable(reason: UnavailableReason, unavailableForm: UnavailableForm?, chat: Chat)
    fun onUnavailableSubmissionResult(errorCode: Int? = null, message: String? = null)
    fun onChatUnavailableFailed(reason: UnavailableReason, errorCode: Int, message: String)
}
