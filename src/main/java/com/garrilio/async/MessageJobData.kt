/*
 * Runs one outgoing message as a coroutine job that sends it through the post callback, waits
 * timeout milliseconds for an acknowledgement and resends until the retry counter runs out. The
 * status field tracks the job's stage for the queue. Completion gets a null error when no ack is
 * expected, or a timeout text when the attempts run out.
 */
package com.garrilio.async

import android.util.Log
import com.garrilio.async.core.AsyncMessage
import com.garrilio.async.core.IncomingMessage
import com.garrilio.async.core.Message
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * retries is the number of sends made before the job gives up, and timeout is the wait passed to
 * delay after each send.
 */
class MessageJobData(val message: AsyncMessage<*>, private val destination: String?, var timeout: Long = 0,
                     retries: Int = 1, var expectAck: Boolean = true)
{
    companion object
    {
        const val StatusIdle: Int = 0
        const val StatusProcessing: Int = 1
        const val StatusTimeout: Int = -1
        const val StatusEnded: Int = 2
    }

    private var job: Job? = null
    /**
     * The queue only starts a job whose status is StatusIdle and restarts one that is left at
     * StatusProcessing.
     */
    var status: Int = StatusIdle
        set(value)
        {
            field = value
            Log.v("MessagesManager", "Message:" + message.messageType.toString() + ":status changed to $value")
        }
     private var retries: AtomicInteger = AtomicInteger(retries)
    var post: ((AsyncMessage<*>, String?) -> Unit)? = null
    var completion: ((Message<*>, IncomingMessage?, String?) -> Unit)? = null

    override fun toString(): String = "MessageJobData: [message:" + message.payload.type.toString() + "][id:" + message.id + "][timeout:" + timeout + "][retries:" + retries + "]"
    /**
     * A null first post makes the first round only wait for the timeout; sending with post starts
     * on the next round.
     */
    fun resumeDelayed(crScope: CoroutineScope) { resumeExec(crScope, null) }
    fun resume(crScope: CoroutineScope) { resumeExec(crScope) }

    private fun resumeExec(crScope: CoroutineScope, post: ((AsyncMessage<*>, String?) -> Unit)? = this.post)
    {
        cancel()
        // This adds back one attempt, because the cancelled round had already taken one from the
        // counter.
        retries.incrementAndGet()
        Log.v("MessagesManager", "MessageJobData:restartTimeout for message [" + message.messageType.toString() + ":" + message.id + "]" + "retries count = ${retries}")
        execute(crScope, post)
    }

    fun send(crScope: CoroutineScope) {execute(crScope, post)}

    private suspend fun postR(post: ((AsyncMessage<*>, String?) -> Unit)?): Int
    {
        Log.d("MessagesManager", "MessageJobData:postR retries = ${retries.get()}")
        // getAndDecrement checks the value before lowering it. With retries = 2 the message is
        // sent twice, with a wait after each send. The third call finds 0 and returns
        // StatusTimeout, leaving the counter at -1.
        if (retries.getAndDecrement() == 0)
            return StatusTimeout
        else
        {
            // invoke returns Unit, so the result is null only when no post callback is set, and
            // then this round only waits.
            if (post?.invoke(message, destination) == null) //call with send delegate
                Log.v("MessagesManager","retry with delay only")
        }
        if (!expectAck)
        {
            completion?.invoke(message.payload, null, null)
            return StatusEnded
        }
        else
        {
            delay(timeout)
            // Later rounds use the post property, not the first-round argument.
            return postR(this.post)
        }
    }

    private fun execute(crScope: CoroutineScope, firstPost: ((AsyncMessage<*>, String?) -> Unit)?)
    {
        // Set before launching, so a second send or processNext sees the job as taken at once.
        status = StatusProcessing //running
        job = crScope.launch {
            try
            {
                Log.i("MessagesManager", "MessageJobData:" + message.messageType.toString() + " start processing, retries = ${retries.get()}")
                status = postR(firstPost)
                if (status == StatusTimeout)
                {
                    completion?.invoke(message.payload, null, "Ack message timeout for message [" + message.payload.type.toString() + ":" + message.id + ": $retries retries]")
                    Log.i("MessagesManager", "MessageJobData reached timeout: ${this@MessageJobData} ")
                }
            }
            catch (cx: CancellationStatusException)
            {
                Log.i("MessagesManager", "MessageJobData canceled: ${this@MessageJobData} ")
                // cancel passes its optional status inside the exception. With none, status stays
                // StatusProcessing, which MessageJobQueue.resume treats as a job to restart.
                cx.status?.let { status = it }
            }
        }
    }


    fun cancel(newStatus: Int? = null) { job?.cancel(CancellationStatusException(newStatus, "removed")) }
    /**
     * This can only lower the counter, never raise it.
     */
    fun reduceRetries(newVal: Int) { retries.set(min(newVal, retries.get())) }
}
