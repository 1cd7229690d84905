package com.garrilio.bold.boldchat.core

/**
 * The states of a chat session. ChatPinger runs while the state is declared at or before
 * ChatActive, so the states of a chat not yet active come first.
 */
enum class BoldChatState {
    Idle,
    InitialLoading,
    PreChat,
    Created,
    Reconnecting,
    ChatActive,
    ChatInactive,
    ChatEnding,
    PostChat,
    UnavailableChat,
    Finished,
    Error
}
