package com.garrilio.async.core

/**
 * 1000 and 1002 are the standard WebSocket close codes for normal closure and protocol error; 4000
 * and above are in the application range.
 */
internal const val WS_STATUS_OK = 1000
internal const val WS_STATUS_ERROR = 1002
internal const val WS_STATUS_CANCELED = 4000
internal const val WS_STATUS_UNAVAILABLE = 4001
internal const val WS_STATUS_HOST_UNAVAILABLE = 11001

internal const val CONNECTION_ERROR = "ConnectionFailure"
internal const val DISCONNECTION_ERROR = "Disconnected"

internal val ConversationMsg = MessageType("conversation")
internal val ConversationAckMsg = MessageType("conversation-ack")
internal val MessageMsg = MessageType("agent-answer")
internal val GetHistoryMsg = MessageType("get-history")
internal val GetHistoryAckMsg = MessageType("get-history-ack")
internal val HistoryMsg = MessageType("history")
internal val StartChatMsg = MessageType("start-chat")
internal val FinishChatMsg = MessageType("finish-chat")
internal val StartChatAckMsg = MessageType("start-chat-ack")
internal val FinishChatAckMsg = MessageType("finish-chat-ack")
internal val ErrorMsg = MessageType("error")

/**
 * Maps each request type to its acknowledgement type, or null for types that are never
 * acknowledged.
 */
@Suppress("unused")
internal val MessageType.ackType: MessageType?
    get() = when (this) {
        ConversationMsg -> ConversationAckMsg
        StartChatMsg -> StartChatAckMsg
        GetHistoryMsg -> GetHistoryAckMsg
        FinishChatMsg -> FinishChatAckMsg
        else -> null
    }

/**
 * Inverse of ackType; when a request/ack pair is added, update both.
 */
@Suppress("unused")
internal val MessageType.responseTo: MessageType?
    get() = when (this) {
        ConversationAckMsg -> ConversationMsg
        StartChatAckMsg -> StartChatMsg
        GetHistoryAckMsg -> GetHistoryMsg
        FinishChatAckMsg -> FinishChatMsg
        else -> null
    }
