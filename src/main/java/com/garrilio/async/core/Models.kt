/*
 * Shared constants for socket close codes, error reasons and message type names, plus two lookups
 * pairing each request type with its acknowledgement and back.
 */
package com.garrilio.async.core

/**
 * Socket close status codes; 1000 is the standard WebSocket normal closure code.
 */
internal const val WS_STATUS_OK = 1000
internal const val WS_STATUS_ERROR = 1002
internal const val WS_STATUS_CANCELED = 4000
internal const val WS_STATUS_UNAVAILABLE = 4001
internal const val WS_STATUS_HOST_UNAVAILABLE = 11001

internal const val CONNECTION_ERROR = "ConnectionFailure"
internal const val DISCONNECTION_ERROR = "Disconnected"

internal val conversationMsg = MessageType("conversation")
internal val conversationAckMsg = MessageType("conversation-ack")
internal val messageMsg = MessageType("agent-answer")
internal val getHistoryMsg = MessageType("get-history")
internal val getHistoryAckMsg = MessageType("get-history-ack")
internal val historyMsg = MessageType("history")
internal val startChatMsg = MessageType("start-chat")
internal val finishChatMsg = MessageType("finish-chat")
internal val startChatAckMsg = MessageType("start-chat-ack")
internal val finishChatAckMsg = MessageType("finish-chat-ack")
internal val errorMsg = MessageType("error")

@Suppress("unused")
internal val MessageType.ackType: MessageType?
    get() = when (this) {
        // Maps a request type to its ack, e.g. startChatMsg gives startChatAckMsg; types without a
        // pair, such as errorMsg, give null.
        conversationMsg -> conversationAckMsg
        startChatMsg -> startChatAckMsg
        getHistoryMsg -> getHistoryAckMsg
        finishChatMsg -> finishChatAckMsg
        else -> null
    }

@Suppress("unused")
internal val MessageType.responseTo: MessageType?
    get() = when (this) {
        // Inverse of ackType: an ack type yields the request it answers, any other type null.
        conversationAckMsg -> conversationMsg
        startChatAckMsg -> startChatMsg
        getHistoryAckMsg -> getHistoryMsg
        finishChatAckMsg -> finishChatMsg
        else -> null
    }
