/*
 * Callback interface for chat lifecycle, operator, form and queue events on top of
 * LiveChatListener. Every method has an empty default body, so implementers override only the
 * events they need.
 */
package com.garrilio.bold

import com.garrilio.async.core.LiveChatListener
import com.garrilio.bold.boldchat.core.PostChatData
import com.garrilio.bold.boldchat.core.PreChatData
import com.garrilio.bold.boldchat.core.UnavailabilityData
import com.garrilio.core.Chatter
import com.garrilio.core.FormResults

interface BoldChatListener: LiveChatListener {

    /**
     * The form data is nullable, so handlers must cope with a chat created without pre-chat data.
     */
    fun chatCreated(formData: PreChatData?) {}

    fun chatAccepted(timestamp: Long, operator: Chatter) {}

    fun chatEnded(formData: PostChatData?) {}

    fun chatUnavailable(formData: UnavailabilityData?) {}

    fun formSubmissionResult(submissionData: FormResults) {}

    fun operatorTyping(isTyping: Boolean) {}

    fun visitorInfoUpdated() {}

    fun queuePositionUpdate(position: Int, cancelWaitEnabled: Boolean) {}
}
