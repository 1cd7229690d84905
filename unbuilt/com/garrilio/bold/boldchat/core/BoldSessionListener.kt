package com.garrilio.bold.boldchat.core

import com.garrilio.bold.boldchat.visitor.api.Chat
import com.garrilio.bold.boldchat.visitor.api.PreChat

/**
 * Use this listener to get notification of prechat form information and chat session events.
 *
 *
 * The prechat form provides a written form for the user to fill out prior to being presented
 * with a new session to an operator.
 *
 *
 * The end of a chat session is reported in the [chatSessionEnded] callback.
 *
 */
interface BoldSessionListener : BoldChatSessionListener {
    /**
     * This callback fires when the chat session is created.
     *
     * @param preChat The prechat data, if any.
     * @param chat The newly developing chat session.
     */
    override fun chatSessionCreated(preChat: PreChat?, chat: Chat)

    /**
     * This callback fires when the operator's typing state changes.
     *
     * @param isTyping Whether the operator is currently typing.
     */
    override fun operatorTyping(isTyping: Boolean)

    /**
     * Does nothing by default; [operatorTyping] with a typing state is used instead.
     */
    fun operatorTyping() {}

    /**
     * Does nothing by default; [chatSessionCreated] with prechat and chat is used instead.
     */
    fun chatSessionCreated() {}
}
