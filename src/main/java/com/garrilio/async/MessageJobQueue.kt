/*
 * Holds pending message jobs and runs only the head, using self as a running flag. resume sets the
 * flag and starts or restarts the head, while pause clears it and cancels the head. While paused,
 * processNext does nothing.
 */
package com.garrilio.async

import android.util.Log
import com.garrilio.async.core.MessageType
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope

class MessageJobQueue(val scope: CoroutineScope)
    : ConcurrentLinkedQueue<MessageJobData>(), MessageRegion<MessageJobData>
{
    private var self: MessageJobQueue? = null

    override fun resume()
    {
        self = this
        // a message already in progress is resumed, otherwise the next idle one is started
        peek()?.takeIf { it.status == MessageJobData.StatusProcessing }?.let {
            it.resume(scope)
            return
        }
        processNext()
    }

    @Synchronized
    internal fun processNext()
    {
        self?.apply {
            peek()?.apply { if (status == MessageJobData.StatusIdle) { send(scope)} }
        }
    }

    override fun pause()
    {
        self = null
        peek()?.apply { cancel() }
    }

    /**
     * While paused, poll returns null, so no job leaves the queue.
     */
    override fun poll(): MessageJobData? = if (self == null) null else super.poll()

    override val count: Int; get() = super.size
    /**
     * Only the head is checked against the type, so a matching job further back returns null.
     */
    override fun get(messageType: MessageType): MessageJobData?
    {
        return peek()?.let {
            Log.v("MessagesManager", "looking for $messageType, peeked item in queue typed with ${it.message.payload.type}")
            if (it.message.payload.type == messageType) it else null
        }
    }
}
