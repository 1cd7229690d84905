package com.garrilio.bold.boldchat.visitor.api

/**
 * Who or what ended a chat.
 */
enum class EndedReason {
    Unknown,
    Visitor,
    Operator,
    Disconnected,
    App
}
