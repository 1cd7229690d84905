/*
 * Message sent by the user, defaulting to a fresh UserContent when none is given.
 */
package com.garrilio.async.core

class UserMessage(type: MessageType, id: String = "0", content: UserContent? = null): Message<UserContent>(type, id, content) {
    override fun defaultContent() = UserContent()
}
