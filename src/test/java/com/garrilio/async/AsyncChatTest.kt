/*
 * Robolectric tests that drive AsyncSession over a real client against the local ChatService and
 * AsyncService. Each test starts the service and a new account. start sets the listener before
 * starting, so no early callback is lost, and registers the session for teardown. started also
 * waits for chatStarted. Recorder.await returns the oldest matching call, so a session started
 * after another within a test uses the shared recorder only when no earlier session reported to
 * it. Earlier sessions get their own Recorder.
 */
package com.garrilio.async

import com.garrilio.Recorder
import com.garrilio.waitFor
import com.garrilio.async.core.AsyncDetails
import com.garrilio.async.stompclient.okhttpstompclient.OkStompClient
import com.garrilio.bold.boldchat.visitor.api.EndedReason
import com.garrilio.core.UnavailableReason
import com.garrilio.standin.AsyncService
import com.garrilio.standin.ChatService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AsyncChatTest {

    /**
     * Default listener for sessions started without their own Recorder.
     */
    private val events = Recorder()
    /**
     * Every session made by start, including ones a test already destructed itself.
     */
    private val sessions = mutableListOf<AsyncSession>()
    private lateinit var account: ChatService.Account

    @Before
    fun setUp() {
        ChatService.start()
        account = ChatService.newAccount()
    }

    /**
     * Destructs each recorded session so no connection outlives its test.
     */
    @After
    fun tearDown() = sessions.forEach { it.destruct() }

    /**
     * The listener is assigned before start(details) runs, so callbacks fired during start reach
     * it.
     */
    private fun start(details: AsyncDetails = AsyncDetails(account.key, "app", "user-1"), listener: Recorder = events,
                      client: OkStompClient = OkStompClient()): AsyncSession =
        AsyncSession(client).apply {
            this.listener = listener
            sessions.add(this)
            start(details)
        }

    /**
     * Waits on the given listener, not always on events.
     */
    private fun started(listener: Recorder = events, client: OkStompClient = OkStompClient()): AsyncSession =
        start(listener = listener, client = client).also { listener.await("chatStarted") }

    /**
     * The sender id as a string is the key AsyncService uses for subscriptions, chats and sockets.
     */
    private val AsyncSession.sender: String get() = asyncDetails.senderId.toString()

    @Test
    fun startConnectsAndStartsTheChat() {
        val session = started()
        // chatCreated is expected to be the very first callback recorded.
        assertEquals(0, events.calls.indexOfFirst { it.name == "chatCreated" })
        assertTrue(AsyncService.isSubscribed(session.sender))
    }

    @Test
    fun refusedConfigIsAnError() {
        account.asyncEnabled = false
        start()
        val error = events.await("error")
        // The error is expected as code 503, the service's message text, and FeatureNotEnabled as
        // its data.
        assertEquals(listOf(503, "async chat is not enabled for this account", UnavailableReason.FeatureNotEnabled), error.values)
    }

    @Test
    fun messagesGoBothWays() {
        val session = started()
        val sent = System.currentTimeMillis()
        // The id passed to send comes back as the message id string, with sender "system" and that
        // same value as timestamp.
        session.send(sent, "hello")
        assertEquals(listOf("hello", "$sent", "system", sent), events.await("messageReceived").values)
        assertEquals(listOf("hello"), AsyncService.chat(session.sender)!!.visitorMessages)

        AsyncService.agentAnswer(session.sender, "hi there", "Ava")
        // The sender is reported as "agent", not the operator's name; the name arrives separately
        // through operatorChanged.
        assertEquals(listOf("hi there", "agent"), events.await("messageArrived").values.take(2))
        assertEquals("Ava", events.await("operatorChanged").value)
        val id = AsyncService.chat(session.sender)!!.agentMessages.single().id.toString()
        // lastReceivedIdUpdate carries the id the service gave the agent's message.
        assertEquals(id, events.await("lastReceivedIdUpdate").value)
    }

    @Test
    fun missedMessagesAreFetched() {
        // A separate Recorder keeps this session's arrivals, including "seen", out of events, so
        // the later filter sees only the resumed session's.
        val first = started(Recorder())
        AsyncService.agentAnswer(first.sender, "seen", "Ava")
        val seenId = AsyncService.chat(first.sender)!!.agentMessages.single().id.toString()
        first.destruct()
        // Sent after destruct, so no session receives them until missed messages are fetched.
        AsyncService.agentAnswer(first.sender, "missed one", "Ava")
        AsyncService.agentAnswer(first.sender, "missed two", "Ava")

        // Resumes the same chat instead of starting one, with the last seen id so only later
        // messages count as missed.
        val details = AsyncDetails(account.key, "app", "user-1").apply {
            senderId = first.asyncDetails.senderId
            shouldStartNewChat = false
            lastReceivedId = seenId
        }
        val session = start(details)
        events.await("chatStarted")
        session.fetchMissed()
        // Matches value 0 because an onMissedFetched call with another value is expected first.
        events.await("onMissedFetched") { it.value == 0 }
        assertEquals(listOf("missed one", "missed two"), events.calls.filter { it.name == "messageArrived" }.map { it.value })
        // The expected status sequence is 2 and then 0, and only the two later messages arrive, in
        // sending order.
        assertEquals(listOf(2, 0), events.calls.filter { it.name == "onMissedFetched" }.map { it.value })
    }

    @Test
    fun endsBySideAndReconnects() {
        val visitor = started(Recorder())
        visitor.end(false)
        // A visitor's end is reported on that session's own listener, and the service marks the
        // chat closed.
        assertEquals(EndedReason.Visitor, (visitor.listener as Recorder).await("chatEnded").value)
        assertTrue(AsyncService.chat(visitor.sender)!!.closed)

        val session = started()
        // The default client reconnects by itself, so a dropped socket gives chatReconnected
        // rather than an end.
        AsyncService.dropSocket(session.sender)
        events.await("chatReconnected")
        AsyncService.finishChat(session.sender)
        // An end from the service side is reported as Operator.
        assertEquals(EndedReason.Operator, events.await("chatEnded").value)
    }

    @Test
    fun lostSocketsEndTheChatOrAreReplaced() {
        // With reconnection off, a dropped socket is expected to end the chat as Disconnected and
        // leave the client disconnected.
        val client = OkStompClient().withAutoReconnection(false)
        val dropped = started(Recorder(), client)
        AsyncService.dropSocket(dropped.sender)
        assertEquals(EndedReason.Disconnected, (dropped.listener as Recorder).await("chatEnded").value)
        waitFor { !client.isConnected }
        assertFalse(client.isConnected)

        val closed = started(Recorder())
        // A server close with code 1001 ends the chat with reason Unknown.
        AsyncService.closeSocket(closed.sender, 1001)
        assertEquals(EndedReason.Unknown, (closed.listener as Recorder).await("chatEnded").value)

        // Makes the service leave one connect unanswered; with a 1000 ms ack timeout the chat
        // still starts, and that one stalled connection is expected to get closed.
        AsyncService.unansweredConnects = 1
        start(AsyncDetails(account.key, "app", "user-1").apply { ackTimeout = 1000 })
        events.await("chatStarted")
        val stalled = AsyncService.unanswered.single()
        waitFor { !AsyncService.isOpen(stalled) }
        assertFalse(AsyncService.isOpen(stalled))
    }

    @Test
    fun startOnAClosedChatStartsANewOne() {
        val closed = started(Recorder())
        // The await on its own Recorder makes sure the chat is already over before it is resumed.
        AsyncService.finishChat(closed.sender)
        (closed.listener as Recorder).await("chatEnded")

        // Asking to resume a closed chat is expected to produce a different sender with an open
        // chat.
        val details = AsyncDetails(account.key, "app", "user-1").apply {
            senderId = closed.asyncDetails.senderId
            shouldStartNewChat = false
        }
        val session = start(details)
        events.await("chatStarted")
        assertNotEquals(closed.sender, session.sender)
        assertTrue(AsyncService.chat(session.sender)!!.closed.not())
    }
}
