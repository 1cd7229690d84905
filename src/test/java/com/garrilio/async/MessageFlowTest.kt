/*
 * Unit tests of the async messaging parts without any server. IncomingQueue is checked for
 * timestamp order, duplicates, history and pausing. MessageSendingManager is checked both for
 * posting serial jobs one at a time as each ack arrives and for holding parallel jobs until
 * activate, then retrying and timing them out. MessageJobQueue runs on an executor that only
 * collects tasks, so the test decides when coroutines run. STOMP Frame is checked for building and
 * parsing. Acks are linked to jobs only through responseTo equalling the job's message id.
 */
package com.garrilio.async

import com.garrilio.waitFor
import com.garrilio.async.core.AsyncMessage
import com.garrilio.async.core.IncomingContent
import com.garrilio.async.core.IncomingMessage
import com.garrilio.async.core.Message
import com.garrilio.async.core.MessageType
import com.garrilio.async.core.UserContent
import com.garrilio.async.core.UserMessage
import com.garrilio.async.core.conversationAckMsg
import com.garrilio.async.core.conversationMsg
import com.garrilio.async.core.historyMsg
import com.garrilio.async.core.messageMsg
import com.garrilio.async.core.startChatAckMsg
import com.garrilio.async.core.startChatMsg
import com.garrilio.async.stompclient.okhttpstompclient.model.Frame
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageFlowTest {

    /**
     * The id serves as the message id and as the content's messageId; the text is "text " plus the
     * id.
     */
    private fun incoming(id: String, timestamp: Long, type: MessageType = messageMsg) =
        IncomingMessage(type, id, IncomingContent("text $id", timestamp).apply { messageId = id })

    /**
     * By default a job waits 5000 ms for its ack and has one retry.
     */
    private fun job(type: MessageType, id: String, timeout: Long = 5000, retries: Int = 1) =
        MessageJobData(AsyncMessage("app", UserMessage(type, id, UserContent("hi")), "1"), "/topic/out", timeout, retries)

    /**
     * responseTo is what ties the ack to the job with that id.
     */
    private fun ack(type: MessageType, id: String) = IncomingMessage(type, "ack$id").apply { responseTo = id }

    @Test
    fun incomingQueueKeepsTimestampOrderWithoutDuplicates() {
        val queue = IncomingQueue()
        // Accepted messages give null; the duplicate "a" also gives null but is not stored twice.
        listOf(incoming("a", 1), incoming("c", 3), incoming("b", 3), incoming("z", 0)).forEach { assertNull(queue.add(it)) }
        assertNull(queue.add(incoming("a", 1)))
        val history = incoming("h", 2, historyMsg)
        // A history message is handed back instead of being queued, so "h" is absent from the
        // order below.
        assertSame(history, queue.add(history))
        assertTrue(queue.addAll(listOf(IncomingContent("late", 5).apply { messageId = "d" })))
        val ids = mutableListOf<String?>()
        queue.forEachIndexed { _, message -> ids.add(message.content.messageId) }
        // Sorted by timestamp: z(0), a(1), c(3), b(3), d(5); c stays ahead of b at the equal 3
        // because it was added first.
        assertEquals(listOf("z", "a", "c", "b", "d"), ids)
        // An index past the end gives null rather than an exception.
        assertNull(queue[9])
        assertTrue(queue.remove("c"))

        queue.pause()
        val paused = incoming("p", 9)
        assertSame(paused, queue.add(paused))
        // While paused, add hands the message back; the count is 4, the five stored minus the
        // removed "c".
        assertEquals(4, queue.count)
    }

    @Test
    fun queuedJobsGoOneAfterTheOtherAsTheyAreAcked() {
        val posted = LinkedBlockingQueue<String>()
        val removed = LinkedBlockingQueue<Pair<Message<*>, String?>>()
        val manager = MessageSendingManager().apply {
            post = { message, _ -> posted.add(message.id) }
            onMessageRemoved = { message, _, error -> removed.add(message to error) }
            // The outgoing queue must be resumed before any job is posted.
            outgoing.resume()
        }
        manager.add(job(conversationMsg, "1"))
        manager.add(job(conversationMsg, "2"))
        assertEquals("1", posted.poll(2, TimeUnit.SECONDS))
        // The second serial job stays unposted while the first has no ack.
        assertNull(posted.poll(200, TimeUnit.MILLISECONDS))

        val stray = ack(conversationAckMsg, "7")
        // An ack whose responseTo matches no job is handed back to the caller; a matching one is
        // consumed and gives null.
        assertSame(stray, manager.onMessage(stray))
        assertNull(manager.onMessage(ack(conversationAckMsg, "1")))
        val (message, error) = removed.poll(2, TimeUnit.SECONDS)!!
        assertEquals("1", message.id)
        assertNull(error)
        // The second job goes out only after the first was removed without an error.
        assertEquals("2", posted.poll(2, TimeUnit.SECONDS))
    }

    @Test
    fun aHeadStartedTwiceBeforeItRunsIsPostedOnce() {
        val tasks = LinkedBlockingQueue<Runnable>()
        // The executor only queues tasks, so nothing in the job queue runs until the loop below
        // drains them.
        val queue = MessageJobQueue(CoroutineScope(Executor { tasks.add(it) }.asCoroutineDispatcher()))
        val posted = CopyOnWriteArrayList<String>()
        queue.add(job(conversationMsg, "1", retries = 3).apply { post = { message, _ -> posted.add(message.id) } })
        queue.resume()
        // Both resume and processNext can start the head job, and three retries would allow extra
        // posts; the test expects one post all the same.
        queue.processNext()
        // Runs tasks added while draining too, until none are left.
        while (tasks.isNotEmpty()) tasks.poll().run()
        assertEquals(listOf("1"), posted)
    }

    @Test
    fun parallelJobsWaitForActivationAndTimeOutAfterTheirRetries() {
        val posted = CopyOnWriteArrayList<String>()
        val removed = LinkedBlockingQueue<Pair<String, String?>>()
        val manager = MessageSendingManager().apply {
            post = { message, _ -> posted.add(message.id) }
            onMessageRemoved = { message, _, error -> removed.add(message.id to error) }
        }
        manager.send(job(startChatMsg, "s"))
        // A parallel job is held until activate; 200 ms without a post shows that.
        Thread.sleep(200)
        assertTrue(posted.isEmpty())
        manager.activate()
        waitFor { posted.isNotEmpty() }
        assertNull(manager.onMessage(ack(startChatAckMsg, "s")))
        assertEquals("s" to null, removed.poll(2, TimeUnit.SECONDS))
        assertEquals(listOf("s"), posted)

        // 100 ms per attempt and 2 retries: posted twice, then removed with a timeout error,
        // making the post log s, t, t.
        manager.send(job(startChatMsg, "t", timeout = 100, retries = 2))
        val (id, error) = removed.poll(3, TimeUnit.SECONDS)!!
        assertEquals("t", id)
        assertTrue(error!!.startsWith("Ack message timeout"))
        assertEquals(listOf("s", "t", "t"), posted)
    }

    @Test
    fun framesAreBuiltAndParsed() {
        val send = Frame().setSend("/topic/out", "{\"a\":1}").append("message-id", "42")
        // setSend adds the destination and a JSON content type; later headers follow, then a blank
        // line, the body and the NUL terminator.
        assertEquals("SEND\ndestination:/topic/out\ncontent-type:application/json\nmessage-id:42\n\n{\"a\":1}\u0000", send.toString())
        // The host header takes only the URL's host, and the protocol version is fixed at 1.2.
        assertEquals("CONNECT\naccept-version:1.2\nhost:api.boldchat.com\n\n\u0000",
            Frame().setConnection("wss://api.boldchat.com/stomp").toString())

        // CRLF line ends and a newline after the NUL are accepted; "\c" in a header value decodes
        // to ":" as STOMP 1.2 escaping defines.
        val received = Frame().apply { parseFrame("MESSAGE\r\nsubscription:/queue/1\r\nnote:a\\cb\r\n\r\nbody\u0000\n") }
        assertEquals("MESSAGE", received.command)
        // Returns the value of the first listed header name that is present, skipping absent ones.
        assertEquals("/queue/1", received.findFirstHeader("missing", "subscription"))
        assertEquals("a:b", received.getHeader("note"))
        assertEquals("body", received.body)
        // A frame with no header lines leaves headers null, not empty.
        assertNull(Frame().apply { parseFrame("CONNECTED\n\n\u0000") }.headers)
    }
}
