/*
 * Models a message received from the server, adding reply, finisher, topic and error metadata to
 * the generic message; error reads and writes go through the content.
 */
package com.garrilio.async.core

class IncomingMessage(type: MessageType = MessageType("Unknown"), id: String = "0", content: IncomingContent? = null): Message<IncomingContent>(type, id, content) {
    var responseTo : String? = null
    var finisher : String? = null
    var targetTopic : String? = null
        set(value) {
            // Stores the topic without the "/topic/" prefix, so "/topic/chat" becomes "chat".
            field = value?.removePrefix("/topic/")
        }

    override fun defaultContent() = IncomingContent()

    var error : String?
    get() = _content?.error
    set(value) {
        if (_content == null) _content = defaultContent()
        _content?.error = value
    }

    override fun toString(): String {
        return "Message:[type:$type],[id:$id],[responseTo:$responseTo],[targetTopic:$targetTopic],[error:$error],[content:$content]"
    }

    override fun equals(other: Any?): Boolean {
        val otherMsg = other as? IncomingMessage
        // Equality compares only type and content; id, responseTo, finisher and targetTopic are
        // ignored.
        return otherMsg != null && type == otherMsg.type && content == otherMsg.content
    }
}
