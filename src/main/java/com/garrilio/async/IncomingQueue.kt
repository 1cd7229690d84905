package com.garrilio.async

import android.util.Log
import com.garrilio.async.core.IncomingContent
import com.garrilio.async.core.IncomingMessage
import com.garrilio.async.core.MessageType
import com.garrilio.async.core.errorMsg
import com.garrilio.async.core.messageMsg

/**
 * A flow of [IncomingMessage]s kept in timestamp order.
 * "Auto Flow" are ones with auto processing
 */
internal class IncomingQueue : MessageRegion<IncomingMessage> {
    // While implementing this interface, we hide the critical variables (e.g., the list of messages)
    // via the [self] container, allowing us to pause the entire "thing"
    private var self: IncomingQueue? = this

    private val queuedTypes = arrayListOf(
        messageMsg,
        errorMsg
    )
    private val queue = arrayListOf<IncomingMessage>()

    override fun pause() { self = null }
    override fun resume() { self = this }

    // ADDING
    internal fun add(msg: IncomingMessage): IncomingMessage? {
        // While paused, the message is handed back unhandled; a null return always means the queue
        // took it or dropped it as a duplicate.
        val self = self ?: return msg
        // Only messageMsg and errorMsg types are queued; other types go back to the caller.
        if (!queuedTypes.contains(msg.type)){
            return msg
        }
        Log.v("AutoMessageHandler", "adding $msg to the auto flow list")
        if (self.queue.contains(msg)) {
            return null
        }

        // Find timestamp valid insertion position
        val i = (self.queue.lastOrNull()?.content?.timestamp ?: 0).let {
            // Equal timestamps keep arrival order. With timestamps [1, 3, 5], a new 3 goes in at
            // index 2, giving [1, 3, 3, 5]; a new 0 goes in at index 0.
            if (it >= msg.content.timestamp) {
                self.queue.indexOfLast { m -> m.content.timestamp <= msg.content.timestamp }.let { j ->
                    if (j == -1) 0 else j + 1
                }
            } else
                self.queue.size
        }

        self.queue.add(i, msg)
        return null // successfully handled
    }

    /**
     * Returns true even when every message was already queued.
     */
    fun addAll(messages: List<IncomingContent>): Boolean {
        // Nothing is added while paused or when there are no messages
        if (self == null || messages.isEmpty()) {
            return false
        }

        // Add only the new messages
        val msgs = messages.map { IncomingMessage(messageMsg, content = it) }
                            .filterNot { queue.contains(it) }
        if (msgs.isNotEmpty()) {
            // Find timestamp valid insertion position
            val i = (queue.lastOrNull()?.content?.timestamp ?: 0).let {
                // The whole batch goes in together at the slot found for its first message; later
                // batch messages are not re-sorted.
                if (it >= msgs[0].content.timestamp) {
                    queue.indexOfLast { m -> m.content.timestamp <= msgs[0].content.timestamp }.let { j ->
                        if (j == -1) 0 else j + 1
                    }
                } else
                    queue.size
            }
            queue.addAll(i, msgs)
        }
        return true // success
    }

    override operator fun get(messageType: MessageType): IncomingMessage? {
        // Returns the earliest queued message of that type.
        return queue.firstOrNull { m -> m.type == messageType }
    }

    override operator fun get(index: Int): IncomingMessage? {
        // An out-of-range index gives null instead of throwing.
        return if (index < queue.size && index >= 0) queue[index] else null
    }

    override val count: Int
        get() = queue.size

    override fun clear() {
        queue.clear()
    }

    override fun forEachIndexed(action: (Int, IncomingMessage) -> Unit) {
        queue.forEachIndexed { index, incomingMessage ->
            action(index, incomingMessage)
        }
    }

    // remove - if found msg
    fun remove(messageId: String?): Boolean {
        // Only the first match is removed; a null messageId matches content whose id is null.
        val msg = queue.firstOrNull { msg -> msg.content.messageId == messageId }
        if (msg != null) {
            Log.v("AsyncSession", "$msg was removed from the auto list")
        }
        return msg?.let {
            queue.remove(msg)
        } ?: false
    }

    override fun toString(): String {
        return "autoMessageFlow: " +
                "retained messages: ${queue.joinToString("\n")}"
    }
}
