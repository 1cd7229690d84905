package com.garrilio.async

import android.util.Log
import com.garrilio.async.core.AsyncMessage
import com.garrilio.async.core.Message
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * FIFO of outgoing messages in which only the head is in flight. The next message is sent only
 * after the head is removed by an ack, an error or running out of retries.
 */
class MessageSendingQueue : ConcurrentLinkedQueue<MessageJobData>() {


    var post: (message: AsyncMessage, destination: String?) -> Unit = { message, _ ->
        Log.v(MessageQueue_TAG, "Dummy post impl, sending message: $message ")
    }

    private val syncObj = Any()

    var onMessageRemoved: (message: Message, ackMessage: Message?, error: String?) -> Unit = { message, ackMessage, error ->
        Log.v(MessageQueue_TAG, "Dummy onMessageRemoved impl, removed ${message.type} from queue due to: ${error ?: ackMessage?.type ?: "unknown"}")
    }

    private fun sendMessage(messageJob: MessageJobData) {
        Log.i(MessageQueue_TAG, "sendMessage: sending message ${messageJob.message.payload.type}, retries left = ${messageJob.retries}")
        cancelAckTimeout()

        // Zero retries means every allowed post has been used, so the head is dropped with a
        // timeout error. With retries = 3, the message is posted three times and dropped on the
        // fourth call.
        if (0 == messageJob.retries.get()) {
            if (isEmpty()) {
                Log.w(MessageQueue_TAG, "about to dequeue from an empty queue")
            }
            dequeue(messageJob, error = "Ack message timeout for message [${messageJob.message.payload.type}:${messageJob.message.id}:${messageJob.retries} retries]")
            return
        }

        messageJob.retries.decrementAndGet()

        // post runs on the IO dispatcher, so add() and dequeue() return before the post finishes.
        GlobalScope.launch(context = Dispatchers.IO) {
            post(messageJob.message, messageJob.destination)

            if (!messageJob.expectAck) {
                Log.d(MessageQueue_TAG, "posted message: ${messageJob.message.payload.type}:${messageJob.message.id}, not expecting ack")
                // We should remove the message from the queue so that we can send next message
                dequeue(messageJob)
                return@launch
            }

            // If the timeout is zero or less, no timer is set and the queue waits for an ack with
            // no limit.
            if (messageJob.timeout > 0) {
                // Only one timer exists at a time. It replaces the previous one, which
                // cancelAckTimeout() at the top of sendMessage has already stopped.
                timeoutJob = launch {
                    // Start timeout
                    Log.i(MessageQueue_TAG, "setting timeout of ${messageJob.timeout}ms for ${messageJob.message.payload.type} message ack")
                    delay(timeMillis = messageJob.timeout)
                    // No ack arrived in time: resend, or drop the message once retries are used up.
                    // An ack or clear() that came before this timer was stored could not cancel it,
                    // so it acts only while its message is still the head.
                    synchronized(syncObj) { if (peek() === messageJob) sendMessage(messageJob) }
                }

                Log.v(MessageQueue_TAG, "job created for \"send message\", with key ${timeoutJob?.key}")
            }
        }
    }

    // Under the lock as a whole, and only for the caller's own message while it is the head, so
    // two threads removing the same message do not also remove the one after it.
    private fun dequeue(messageJob: MessageJobData, ackMessage: Message? = null, error: String? = null): Unit = synchronized(syncObj) {
        val messageData: MessageJobData? = peek()
        // peek returns null when the queue is empty
        if (messageData != null && messageData === messageJob) {
            Log.i(MessageQueue_TAG, "Removing message ${messageData.message.payload.type} from queue due to: ${error ?: ackMessage?.type ?: "unknown"}")

            // Update client and indicate that this message is being removed from queue due to either error or ackMessage
            onMessageRemoved(messageData.message.payload, ackMessage, error)

            poll() // remove the top element
            // Removing the head starts sending whatever is now at the head.
            processTop(from = "dequeue")
        } else {
            Log.w(MessageQueue_TAG, "!!! Tried to dequeue a message that is not the head of the queue")
        }
    }

    @Synchronized
    private fun processTop(from: String) {
        val messageData: MessageJobData? = peek()
        if (null != messageData) {
            Log.d(MessageQueue_TAG, "processTop():$from: calling sendmessage with $messageData")
            sendMessage(messageJob = messageData)
        }
    }

    private var timeoutJob: Job? = null

    // This method is called by the client when a message is received from any client
    // Always returns null
    fun onMessage(ackMessage: Message /*ack message*/): Message? {
        // Any ack stops the pending resend, even if it turns out not to match the head.
        cancelAckTimeout()

        // Heads that don't match the ack are dropped one by one until a match is found or the
        // queue is empty.
        do {
            val messageData: MessageJobData? = peek()

            if (messageData != null) {
                if (messageData.message.id == ackMessage.responseTo) {
                    // Remove the message after we got its ack message and update the client
                    dequeue(messageData, ackMessage = ackMessage, error = ackMessage.error)
                    return null // was handled
                } else {
                    // Top message was not what we were looking for, dequeue it
                    Log.i(MessageQueue_TAG, "Received message [${ackMessage.type}] responses to ${ackMessage.responseTo}" +
                            "which is not the queue top message [${messageData.message.payload.type}:${messageData.message.id}]")
                    dequeue(messageData, error = "Failed receiving ack for message")
                }
            }
        } while (!isEmpty())
        return null // was not handled yet
    }

    override fun add(element: MessageJobData): Boolean {
        Log.d(MessageQueue_TAG, "Adding message to the queue: $element")

        synchronized(syncObj) {
            // Added under the lock, so a dequeue on another thread cannot start this message
            // between the insert and the head check.
            val retVal = super.add(element)
            // A new message is sent right away only when nothing is ahead of it. Otherwise it
            // waits for the earlier messages to be removed.
            if (peek() == element) { // if the message that was added is on the top of the queue
                processTop(from = "add")
            }
            return retVal
        }
    }

    /**
     * Nullifies the retries timeouts and stops waiting for ack if necessary
     */
    private fun softClear() {
        Log.v(MessageQueue_TAG, "softClear: in queue: $size messages")
        cancelAckTimeout()

        this.forEach {
            // Each remaining message gets one post and is then removed without waiting for an ack.
            it.retries.set(1)
            it.timeout = 0
            it.expectAck = false
        }
    }

    /**
     * Remove all messages from queue
     */
    override fun clear() {
        Log.v(MessageQueue_TAG, "clear: in queue: $size messages")
        // The timer is cancelled first so it cannot resend a message that is no longer queued.
        cancelAckTimeout()
        super.clear()
    }


    private fun cancelAckTimeout() {
        timeoutJob?.let {
            Log.v(MessageQueue_TAG, "Canceling message timeout job, ${it.key}")
            it.cancel()
        }
    }


}
