/*
 * Robolectric tests that drive BoldChat over HTTP against ChatService, with a new account per test
 * and the INTERNET permission granted. The flow under test is prepare with a key, then start for
 * chatCreated, then a second start or a submitted pre-chat form for chatStarted, then messages and
 * an end. ChatService sets operators, queue positions and timeouts from the other side. Events
 * reach a Recorder that BoldChat holds only weakly, and the test's events field keeps it
 * reachable. open, started and accepted build each stage on the one before. Recorder.await returns
 * the oldest match, so later waits for a name already seen pass a predicate.
 */
package com.garrilio.bold

import android.Manifest
import com.garrilio.Recorder
import com.garrilio.waitFor
import com.garrilio.bold.boldchat.core.PostChatData
import com.garrilio.bold.boldchat.core.PreChatData
import com.garrilio.bold.boldchat.core.UnavailabilityData
import com.garrilio.bold.boldchat.visitor.api.ChatAvailabilityListener
import com.garrilio.bold.boldchat.visitor.api.DepartmentsResponse
import com.garrilio.bold.boldchat.visitor.api.EndedReason
import com.garrilio.core.Department
import com.garrilio.core.FormResults
import com.garrilio.core.UnavailableReason
import com.garrilio.core.UserEvent
import com.garrilio.core.chatId
import com.garrilio.core.skipPrechat
import com.garrilio.core.visitorId
import com.garrilio.standin.ChatService
import com.nanorep.sdkcore.utils.network.Response
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveChatTest {

    /**
     * The Robolectric application handed to prepare and used for permission changes.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val events = Recorder()
    /**
     * A weak reference alone would let the listener be collected; the events field keeps it
     * reachable for the whole test.
     */
    private val boldChat = BoldChat().apply { wListener = WeakReference(events) }
    private lateinit var account: ChatService.Account

    @Before
    fun setUp() {
        ChatService.start()
        account = ChatService.newAccount()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
    }

    @After
    fun tearDown() = boldChat.destruct()

    private fun open(skipPreChat: Boolean = true, key: String = account.key): Recorder.Call {
        // Set before prepare and start, so chatCreated carries the pre-chat form only when this is
        // false.
        boldChat.visitorInfo.skipPrechat = skipPreChat
        boldChat.prepare(app, key).start()
        return events.await("chatCreated")
    }

    /** A started chat, without pre-chat; gives its chat id. */
    private fun started(): Long {
        open()
        // Without a pre-chat form, this second start is what starts the chat.
        boldChat.start()
        events.await("chatStarted")
        // The session's chat id is a string; ChatService looks chats up by Long.
        return boldChat.sessionInfo()!!.chatId.toLong()
    }

    private fun accepted(): Long = started().also {
        // "Olga" becomes the operator name later asserted through chatAccepted and
        // operatorChanged.
        ChatService.accept(it, "Olga")
        events.await("chatAccepted")
    }

    @Test
    fun openChatGivesPreChatFormWithBrandedStringsAndVisitorInfo() {
        val preChat = open(skipPreChat = false).value as PreChatData
        // Fields keep the order the form defines.
        assertEquals(listOf("first_name", "email", "department"), preChat.fields!!.map { it.key })
        assertEquals("Your name", preChat.getString("api#label#name"))
        assertEquals("Sales", preChat.getString("api#department#sales"))
        assertEquals("Tell us who you are", preChat.introMessage)
        // A branding key with no value comes back as the key itself.
        assertEquals("api#prechat#required", preChat.getString("api#prechat#required"))
        events.await("visitorInfoUpdated")
        // After visitorInfoUpdated, visitorInfo's ids are expected to match the session's.
        assertEquals(boldChat.sessionInfo()!!.chatId, boldChat.visitorInfo.chatId.toString())
        assertEquals(boldChat.sessionInfo()!!.visitorId, boldChat.visitorInfo.visitorId.toString())
    }

    @Test
    fun openChatWithoutPreChatGivesNull() {
        assertNull(open(skipPreChat = true).value)
    }

    @Test
    fun openChatMistakesReachTheListener() {
        try {
            // prepare is expected to throw IllegalStateException for this key; the later start
            // reports the problem as error 404.
            boldChat.prepare(app, "")
            throw AssertionError("an empty key was taken")
        } catch (expected: IllegalStateException) {
        }
        boldChat.start()
        assertEquals(listOf(404, "illegal_state_error"), events.await("error").values.take(2))

        shadowOf(app).denyPermissions(Manifest.permission.INTERNET)
        boldChat.prepare(app, account.key).start()
        // Counted without waiting, so the denied permission is expected to give its 404 during
        // start itself.
        assertEquals(2, events.count("error"))
        assertEquals(404, events.calls.last().value)
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)

        // A wrong secret is expected to give 401, the HTTP status passed through as the code.
        boldChat.prepare(app, "${account.id}:1:wrong").start()
        events.await("error") { it.value == 401 }
        boldChat.prepare(app, "${account.id}:1:secret:offline").start()
        events.await("error") { it.value == -100 }
    }

    @Test
    fun submittedPreChatStartsTheChat() {
        val preChat = open(skipPreChat = false).value as PreChatData
        boldChat.submitForm(preChat.chatForm!!)
        // A form with required fields left empty gives -101, with the missing field named in the
        // message.
        assertEquals(-101, events.await("error").value)
        assertTrue((events.calls.last().values[1] as String).contains("first_name"))

        boldChat.prepare(app, account.key).start()
        // The predicate skips the first chatCreated, which await would otherwise return again.
        val second = events.await("chatCreated") { it !== events.calls.first { c -> c.name == "chatCreated" } }.value as PreChatData
        second.fields!!.first { it.key == "first_name" }.value = "Ann"
        boldChat.submitForm(second.chatForm!!)
        events.await("chatStarted")
        // The value filled in the field is what the service stores.
        assertEquals("Ann", ChatService.chat(boldChat.sessionInfo()!!.chatId.toLong()).fields["first_name"])
    }

    @Test
    fun queuePositionFollowsTheService() {
        val chatId = started()
        // The first queue update is expected as position 1 with cancel allowed.
        assertEquals(listOf(1, true), events.await("queuePositionUpdate").values)
        ChatService.setQueuePosition(chatId, 3)
        // The predicate is needed because the earlier update with 1 is still first in the list.
        events.await("queuePositionUpdate") { it.value == 3 }
    }

    @Test
    fun operatorAcceptsTheChat() {
        accepted()
        assertEquals("Olga", events.await("chatAccepted").value)
        assertEquals("Olga", events.await("operatorChanged").value)
    }

    @Test
    fun messagesAndTypingGoBothWays() {
        val chatId = accepted()
        val posted = listOf("first: hello", "second: my order 5520", "third: it is late", "fourth: size M", "fifth: thanks")
        posted.forEach { boldChat.postMessage(it) }
        events.await("messageReceived") { it.value == posted.last() }
        // The messages are reported back in the order they were posted.
        assertEquals(posted, events.calls.filter { it.name == "messageReceived" }.map { it.value })

        ChatService.operatorTyping(chatId, true)
        events.await("operatorTyping") { it.value == true }
        ChatService.operatorWrite(chatId, "hi, how can I help?")
        assertEquals(listOf("hi, how can I help?", "Olga"), events.await("messageArrived").values.take(2))
        // After the operator's message, the latest typing state is expected to be false.
        assertEquals(false, events.calls.last { it.name == "operatorTyping" }.value)

        boldChat.handleEvent("user_action", UserEvent(UserEvent.ActionTyping, true))
        // Visitor typing sent through handleEvent should reach the service.
        waitFor { ChatService.chat(chatId).visitorTyping }
    }

    @Test
    fun visitorEndGivesPostChatThatCanBeSubmitted() {
        val chatId = accepted()
        // The visitor's end yields a post-chat form whose submitted rating the service stores.
        boldChat.end()
        val postChat = events.await("chatEnded").value as PostChatData
        assertEquals(EndedReason.Visitor, postChat.endedReason)
        assertEquals("How did we do?", postChat.introMessage)
        postChat.fields!!.first { it.key == "rating" }.value = "10"
        boldChat.submitForm(postChat.chatForm!!)
        val result = events.await("formSubmissionResult").value as FormResults
        assertEquals("PostChatForm", result.formType)
        assertNull(result.error)
        assertEquals("10", ChatService.chat(chatId).postChatFields["rating"])
        // After the end and the submission, the chat no longer counts as active.
        assertFalse(boldChat.isChatActive())
    }

    @Test
    fun operatorEndAndEndWithoutChatGiveChatEnded() {
        // Ending before any chat exists still reports chatEnded with a post-chat form.
        boldChat.end()
        assertEquals(EndedReason.Visitor, (events.await("chatEnded").value as PostChatData).endedReason)

        val chatId = accepted()
        ChatService.operatorEnd(chatId)
        // Matching on the reason skips the earlier Visitor end still in the list.
        events.await("chatEnded") { (it.value as PostChatData).endedReason == EndedReason.Operator }
    }

    @Test
    fun noOperatorGivesUnavailabilityFormThatCanBeSubmitted() {
        account.operatorsAvailable = false
        // Without operators, start yields chatUnavailable with the unavailability form instead of
        // chatCreated.
        boldChat.prepare(app, account.key).start()
        val data = events.await("chatUnavailable").value as UnavailabilityData
        assertEquals(UnavailableReason.NoOperators, data.unavailableReason)
        assertEquals("Nobody is here, leave us your email", data.introMessage)
        data.fields!!.single().value = "ann@example.com"
        boldChat.submitForm(data.chatForm!!)
        val result = events.await("formSubmissionResult").value as FormResults
        assertEquals("UnavailabilityForm", result.formType)
        assertNull(result.error)
    }

    @Test
    fun unansweredChatTimesOut() {
        // Answer timeout of 1; the wait is raised to 15 s for the chatUnavailable with
        // answerTimeout.
        account.answerTimeout = 1
        started()
        val data = events.await("chatUnavailable", seconds = 15).value as UnavailabilityData
        assertEquals(UnavailableReason.answerTimeout, data.unavailableReason)
    }

    @Test
    fun availabilityAndDepartmentsAreAsked() {
        val answers = LinkedBlockingQueue<Any>()
        val listener = object : ChatAvailabilityListener {
            override fun onChatAvailable() { answers.add("available") }
            override fun onChatUnavailable(unavailableReason: UnavailableReason) { answers.add(unavailableReason) }
            override fun onChatAvailabilityFailed(failType: Int, message: String?) { answers.add(failType) }
        }
        // The availability check uses its own object with the key, apart from the boldChat
        // session.
        val availability = BoldChat.ChatAvailability()
        availability.checkAvailability(account.key, callback = listener)
        assertEquals("available", answers.poll(10, TimeUnit.SECONDS))
        account.operatorsAvailable = false
        availability.checkAvailability(account.key, callback = listener)
        assertEquals(UnavailableReason.NoOperators, answers.poll(10, TimeUnit.SECONDS))
        availability.checkAvailability("${account.id}:1:wrong", callback = listener)
        // A wrong secret arrives as fail type 401 through onChatAvailabilityFailed.
        assertEquals(401, answers.poll(10, TimeUnit.SECONDS))

        availability.availableDepartments(account.key, object : DepartmentsResponse {
            override fun onResponse(response: Response<List<Department>>) { answers.add(response.data!!) }
        })
        val departments = answers.poll(10, TimeUnit.SECONDS) as List<*>
        assertEquals("Sales", (departments.single() as Department).name)
        // Department ids arrive as strings.
        assertEquals("11", (departments.single() as Department).id)
    }

    @Test
    fun chatSetupIsReadable() {
        // Before a chat starts there is no branding, so the fallback is returned.
        assertEquals("fallback", boldChat.getBranding("api#chat#operator", "fallback"))
        assertFalse(boldChat.isChatActive())
        val chatId = started()
        assertEquals("Operator", boldChat.getBranding("api#chat#operator", "fallback"))
        assertEquals("fallback", boldChat.getBranding("api#no#such", "fallback"))
        // The account's settings override the defaults passed here.
        assertEquals(true, boldChat.getSetting("EnableFileTransfer", false))
        assertEquals(false, boldChat.getSetting("ShowTranscriptButton", true))
        val info = boldChat.sessionInfo()!!
        val chat = ChatService.chat(chatId)
        // The session info holds the account id, no server set, and the client and visitor ids,
        // all as strings.
        assertEquals(listOf("${account.id}", "", "${chat.clientId}", "${chat.visitorId}"),
            listOf(info.accountId, info.serverSet, info.clientId, info.visitorId))
        assertTrue(boldChat.isChatActive())
    }

    @Test
    fun destructedChatCallsNoMore() {
        val chatId = accepted()
        // After destruct no callback may arrive: the call count is taken, the operator writes, and
        // after 2.5 s the count must be unchanged.
        boldChat.destruct()
        val before = events.calls.size
        ChatService.operatorWrite(chatId, "anyone there?")
        Thread.sleep(2500)
        assertEquals(before, events.calls.size)
    }
}
