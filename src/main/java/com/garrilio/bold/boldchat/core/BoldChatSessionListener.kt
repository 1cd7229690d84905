/*
 * Session-level callbacks from the chat engine: creation, start, acceptance, messages, end, close,
 * errors, unavailability, form results and queue updates. Methods without a body must be
 * implemented. operatorTyping, operatorChanged, visitorInfoUpdated and chatSessionUnavailable have
 * empty defaults, so they are optional.
 */
package com.garrilio.bold.boldchat.core

import com.garrilio.bold.boldchat.visitor.api.Chat
import com.garrilio.bold.boldchat.visitor.api.EndedReason
import com.garrilio.bold.boldchat.visitor.api.PostChat
import com.garrilio.bold.boldchat.visitor.api.PreChat
import com.garrilio.bold.boldchat.visitor.api.UnavailableForm
import com.garrilio.core.Chatter
import com.garrilio.core.FormResults
import com.garrilio.core.UnavailableReason

import java.util.Date

interface BoldChatSessionListener {

    /**
     * preChat defaults to null, but chat must always be passed.
     */
    fun chatSessionCreated(preChat: PreChat? = null, chat: Chat)

    fun chatSessionStarted()

    fun chatAccepted(timestamp: Long, operator: Chatter)

    /**
     * Every argument has a default, so a bare call reports EndedReason.Unknown with no post-chat
     * form or chat.
     */
    fun chatSessionEnded(endedReason: EndedReason = EndedReason.Unknown, postChat: PostChat? = null, chat: Chat? = null)

    fun chatSessionClosed()

    fun chatSessionError(code: Int, message: String? = null, data: Any? = null)

    fun messageArrived(message: String, sender: String, sent: Date)

    /**
     * Differs from messageArrived only by carrying a messageId.
     */
    fun messageReceived(message: String, messageId: Long, sender: String, sent: Date)

    fun operatorTyping(isTyping: Boolean) {}

    fun operatorChanged(operator: Chatter) {}

    fun visitorInfoUpdated(chatId: Long, visitorId: Long? = null) {}

    /**
     * Both the reason and the form may be null, and chat defaults to null.
     */
    fun chatSessionUnavailable(
        unavailableReason: UnavailableReason?,
        unavailableForm: UnavailableForm?,
        chat: Chat? = null) {}

    fun formSubmissionResult(submissionData: FormResults)

    fun queuePositionUpdate(position: Int, cancelWaitEnabled: Boolean)
}
