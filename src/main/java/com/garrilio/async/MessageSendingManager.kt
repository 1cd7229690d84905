/*
 * Coordinates outgoing messages and the acknowledgements that answer them. Outgoing jobs go either
 * into a queue that runs only its head or into a map that keeps one concurrently running job per
 * message type. Each job gets the current post callback and a completion. For a queued job the
 * completion dequeues the head and starts the next job; for a parallel job it drops the map entry.
 * Either way it then reports through onMessageRemoved. onMessage routes an incoming ack to its job
 * by response type and id, and a shared active flag set by pause and activate gates parallel
 * sending.
 */
package com.garrilio.async

import android.util.Log
import com.garrilio.async.core.AsyncMessage
import com.garrilio.async.core.IncomingContent
import com.garrilio.async.core.IncomingMessage
import com.garrilio.async.core.Message
import com.garrilio.async.core.MessageType
import com.garrilio.async.core.responseTo
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MessageSendingManager() {
    /**
     * Lock shared by add and dequeue, so the head check and processNext in add cannot interleave
     * with a dequeue's poll and processNext.
     */
    private val syncObj = Any()
    private var active = AtomicBoolean(false)
    /**
     * Returns null while paused, which is how send holds back a parallel job until activate sends
     * it.
     */
    private fun getSelf() = if (active.get()) this else null
    /**
     * A Job-backed IO scope in which job sends, resumes and the queued removal callback are
     * launched.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    private val queue = MessageJobQueue(scope)
    internal val outgoing: MessageRegion<MessageJobData> get() = queue
    private val parallel = ConcurrentHashMap<MessageType, MessageJobData>()
    private val incomingQueue = IncomingQueue()
    internal val incoming: MessageRegion<IncomingMessage> get() = incomingQueue

    /**
     * Only logs by default. The current value is copied into each job when it is added or sent, so
     * reassigning it later affects only jobs added afterwards.
     */
    var post: (message: AsyncMessage<*>, destination: String?) -> Unit =
        { m: AsyncMessage<*>, d: String? ->
            Log.v("MessagesManager", "Dummy post impl, sending message: $m ")
        }
    /**
     * Parallel completions call this directly on the completing thread, while queued completions
     * launch it on scope.
     */
    var onMessageRemoved: (message: Message<*>, ack: IncomingMessage?, err: String?) -> Unit =
        { m: Message<*>, ack: IncomingMessage?, err: String? ->
            Log.v(
                "MessagesManager",
                "Dummy onMessageRemoved impl, removed ${m.type} from queue due to: ${err ?: ack?.type ?: "unknown"}"
            )
        }

    private fun parallelJobCompletion(
        message: Message<*>,
        ackMessage: IncomingMessage? = null,
        error: String? = null
    ) {
        Log.v("MessagesManager", "removing parallel message $message")
        parallel.remove(message.type)
        onMessageRemoved(message, ackMessage, error)
    }

    private fun queuedJobCompletion(
        message: Message<*>,
        ackMessage: IncomingMessage? = null,
        error: String? = null
    ) {
        // The message argument is unused because dequeue always polls the queue head, so this
        // relies on the finished job being that head.
        dequeue(ackMessage, error)
    }

    fun pause() {
        Log.v("MessagesManager", "pause: pausing all messages queues.")
        active.set(false)
        queue.pause()
        incomingQueue.pause()
        // Only processing parallel jobs are cancelled, and waiting ones stay in the map for
        // activate to send.
        forEachProcessing { job: MessageJobData ->
            job.cancel()
        }
    }

    fun activate() {
        Log.v("MessagesManager", "activate: resuming parallel messages handling.")
        active.set(true)
        // Processing jobs are resumed (pause() cancels exactly those), and all others are sent.
        parallel.values.forEach { job ->
            if (job.status == MessageJobData.StatusProcessing) {
                job.resume(scope)
            } else {
                job.send(scope)
            }
        }
    }

    private fun forEachProcessing(block: (job: MessageJobData) -> Unit) {
        parallel.values.filter { m: MessageJobData -> m.status == MessageJobData.StatusProcessing }
            .forEach { job: MessageJobData ->
                block(job)
            }
    }

    private fun dequeue(
        ackMessage: Message<*>? = null,
        error: String? = null,
    ) {
        synchronized(syncObj) {
            val task = queue.poll()
            if (task == null) {
                // A null poll from a non-empty queue is taken to mean the queue is paused.
                val message = if (queue.isEmpty()) {
                    "!!! Tried to dequeue from an empty/paused queue"
                } else {
                    "queue paused"
                }
                Log.w(
                    "MessagesManager",
                    message
                )
            } else {
                Log.i(
                    "MessagesManager",
                    "Removing message ${task.message.payload.type} from queue due to: ${error ?: ackMessage?.type ?: "unknown"}"
                )
                scope.launch {
                    onMessageRemoved(task.message.payload, ackMessage as? IncomingMessage, error)
                }
                // Starts the new head, if any, which keeps the queue running one job at a time.
                queue.processNext()
            }
        }
    }

    fun onMessage(ackMessage: IncomingMessage): IncomingMessage? {
        Log.d(
            "MessagesManager",
            "Received message [${ackMessage.type}] responses to type:${ackMessage.type.responseTo} id:${ackMessage.responseTo}"
        )
        // The candidate is the parallel job for the ack's response type, else the queue head; with
        // no response type only the head is tried.
        val job = ackMessage.type.responseTo?.let { t ->
            // let's optimize for parallel
            parallel[t] ?: peek()
        } ?: peek() // if no response type was defined
        // The candidate counts only if its id equals the ack's responseTo. For example, a head
        // with id 4 and an ack answering id 7 falls through to the scan below.
        var precise = job?.takeIf { it.message.id == ackMessage.responseTo }
        // not the top of the queue, might be a parallel
        if (precise == null) {
            // This scans every parallel job, so an ack whose type mapping points elsewhere can
            // still find its job by id.
            precise = parallel.values.firstOrNull { it.message.id == ackMessage.responseTo }
        }
        precise?.let {
            // The job is cancelled with StatusEnded before its completion runs. For a queued job that
            // completion dequeues the head and starts the next one.
            it.cancel(MessageJobData.StatusEnded)
            it.completion?.invoke(it.message.payload, ackMessage, ackMessage.error)
            return null
        } ?: run {
            Log.i("MessagesManager", "ack, do not match parallel executed nor queue top")
        }
        // A non-null return means the ack matched no pending job and is left for the caller.
        return ackMessage
    }

    fun addAll(messages: List<IncomingContent>): Boolean {
        return incomingQueue.addAll(messages)
    }

    fun add(incomingMessage: IncomingMessage): IncomingMessage? {
        return incomingQueue.add(incomingMessage)
    }

    fun add(element: MessageJobData) {
        Log.d("MessagesManager", "Adding message to the queue: $element")
        element.post = post
        element.completion = { m, a, e ->
            queuedJobCompletion(m, a, e)
        }
        queue.add(element)
        synchronized(syncObj) {
            // Only the head is started here, and any other element waits until dequeues bring it
            // to the head.
            if (peek() == element) {
                queue.processNext()
            }
        }
    }

    fun send(element: MessageJobData) {
        Log.d("MessagesManager", "Adding message to the parallel map: $element")
        // Only one parallel job is kept per message type. A newer send cancels the older job and
        // replaces it, before sending, so that an early ack finds it.
        parallel.put(element.message.messageType, element)?.cancel(MessageJobData.StatusEnded)
        element.also {
            it.post = post
            it.completion = { m, a, e ->
                parallelJobCompletion(m, a, e)
            }
            // While paused the job is only stored in the map, and activate sends it later.
            getSelf()?.let { s ->
                element.send(s.scope)
            }
        }
    }

    /**
     * Jobs stay queued but each finishes sooner, with one retry fewer, no timeout and no ack
     * awaited.
     */
    private fun fastSendAll() {
        Log.v("MessagesManager", "softClear: in queue: ${queue.size} messages")
        queue.forEach { m: MessageJobData ->
            m.reduceRetries(1)
            m.timeout = 0
            m.expectAck = false
        }
    }

    fun clear() {
        Log.v("MessagesManager", "clear: in queue: ${queue.size} messages")
        // Pausing first cancels processing parallel jobs before the map is dropped.
        pause()
        queue.clear()
        parallel.clear()
        incoming.clear()
    }

    /**
     * With a type, the head is returned only if its payload type matches, while the default null
     * accepts any head.
     */
    private fun peek(type: MessageType? = null): MessageJobData? {
        val peek = queue.peek()
        return peek?.takeIf { type == null || (type == peek.message.payload.type) }
    }

    fun emptyQueue(): Boolean = queue.isEmpty()
    internal fun queueSize(): Int = queue.size
    /**
     * Processing parallel jobs plus the queue head if it is processing. For example, two such
     * parallel jobs and such a head give 3.
     */
    internal fun inProcessCount(): Int =
        (parallel.values + peek())
            .filter { it?.status == MessageJobData.StatusProcessing }.size

    operator fun get(messageType: MessageType): MessageJobData? {
        // Parallel jobs take precedence, so resumeDelayed acts on the parallel job when both hold
        // the type.
        return parallel[messageType] ?: queue.get(messageType)
    }

    fun resumeDelayed(messageType: MessageType) {
        get(messageType)?.resumeDelayed(scope)
    }

    /**
     * Counts outgoing jobs only and leaves incoming messages out.
     */
    fun count(): Int {
        return parallel.size + queue.size
    }
}
