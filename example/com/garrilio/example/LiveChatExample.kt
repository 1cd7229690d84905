/*
 * Drives one live chat from start to finish. The test grants INTERNET, starts ChatService and
 * makes an account, then takes BoldChat through the pre-chat form, messages both ways, typing,
 * ending and the post-chat form. Each callback of printer prints a line and puts its name and
 * value on the callbacks queue. The test thread waits on that queue with next, so each step blocks
 * until its callback arrives or 15 seconds pass. ChatService plays the operator: by chat id it
 * accepts the chat, types and writes into it.
 */
package com.garrilio.example

import android.Manifest
import com.garrilio.bold.BoldChat
import com.garrilio.bold.BoldChatListener
import com.garrilio.bold.boldchat.core.PostChatData
import com.garrilio.bold.boldchat.core.PreChatData
import com.garrilio.bold.boldchat.core.UnavailabilityData
import com.garrilio.core.Chatter
import com.garrilio.core.FormResults
import com.garrilio.core.UserEvent
import com.garrilio.standin.ChatService
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A whole live chat through BoldChat, with Robolectric as the app and the chat service stand-in
 * as the service; the operator's side is played here. Each listener callback is printed.
 */
@RunWith(RobolectricTestRunner::class)
class LiveChatExample {

    /**
     * Filled by printer on the thread that runs the callbacks and drained by next on the test
     * thread; the blocking queue hands each event from one to the other.
     */
    private val callbacks = LinkedBlockingQueue<Pair<String, Any?>>()

    private val printer = object : BoldChatListener {
        // The defaults let a callback with nothing worth checking queue just its name with a null
        // value, as chatStarted does.
        fun print(name: String, value: Any? = null, text: String = "") {
            println(">> $name $text")
            callbacks.add(name to value)
        }

        // The text lists each pre-chat field's label branding key looked up through
        // formData.getString; with a null formData it prints null.
        override fun chatCreated(formData: PreChatData?) =
            print("chatCreated", formData, "pre-chat: ${formData?.fields?.map { formData.getString(it.labelBrandingKey) }}")
        override fun visitorInfoUpdated() = print("visitorInfoUpdated")
        override fun chatStarted() = print("chatStarted")
        override fun queuePositionUpdate(position: Int, cancelWaitEnabled: Boolean) = print("queuePositionUpdate", text = "position $position")
        override fun chatAccepted(timestamp: Long, operator: Chatter) = print("chatAccepted", text = "by ${operator.name}")
        override fun operatorChanged(chatter: Chatter) = print("operatorChanged", text = "${chatter.name}")
        // isTyping is queued as the value so the test can wait for the true one.
        override fun operatorTyping(isTyping: Boolean) = print("operatorTyping", isTyping, "$isTyping")
        override fun messageReceived(message: String, messageId: String, timestamp: Long, sender: String) =
            print("messageReceived", text = "$sender: $message")
        override fun messageArrived(message: String, timestamp: Long, sender: String) = print("messageArrived", text = "$sender: $message")
        override fun chatEnded(formData: PostChatData?) = print("chatEnded", formData, "reason ${formData?.endedReason}")
        override fun chatUnavailable(formData: UnavailabilityData?) = print("chatUnavailable", formData, "${formData?.unavailableReason}")
        override fun formSubmissionResult(submissionData: FormResults) =
            print("formSubmissionResult", text = "${submissionData.formType}, error: ${submissionData.error}")
        override fun error(code: Int, message: String?, data: Any?) = print("error", text = "$code $message")
    }

    /**
     * Drops callbacks of other names until one called name arrives, then returns its value. A
     * dropped callback is gone, so a later next cannot find it. Each poll waits up to 15 seconds,
     * and a step fails with IllegalStateException once the queue stays empty that long.
     */
    private fun next(name: String): Any? {
        while (true) {
            val (called, value) = callbacks.poll(15, TimeUnit.SECONDS) ?: throw IllegalStateException("no $name came")
            if (called == name) return value
        }
    }

    @Test
    fun liveChat() {
        // The host's part: a context with the INTERNET permission, and the service
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        ChatService.start()
        val account = ChatService.newAccount()

        // The listener is held through a WeakReference; printer is a field of this test instance,
        // so it stays reachable for the whole test.
        val boldChat = BoldChat().apply { wListener = WeakReference(printer) }
        boldChat.prepare(app, account.key).start()
        // The pre-chat form comes as chatCreated's value. first_name is filled in place on that
        // object, and that same form's chatForm is submitted.
        val preChat = next("chatCreated") as PreChatData
        preChat.fields!!.first { it.key == "first_name" }.value = "Ann"
        boldChat.submitForm(preChat.chatForm!!)
        next("chatStarted")
        // The session's chatId is text; it is turned into the Long that ChatService's operator
        // calls take.
        val chatId = boldChat.sessionInfo()!!.chatId.toLong()

        next("queuePositionUpdate")
        ChatService.accept(chatId, "Olga")
        next("chatAccepted")

        boldChat.postMessage("Hello, I need help with my order")
        // One messageReceived is awaited per posted message.
        next("messageReceived")
        boldChat.postMessage("It has not arrived yet")
        next("messageReceived")

        ChatService.operatorTyping(chatId, true)
        // Typing callbacks may report false before true, so values are read until a true one
        // arrives; each read still times out after 15 seconds.
        while (next("operatorTyping") != true) continue
        ChatService.operatorWrite(chatId, "Let me check that for you")
        next("messageArrived")
        ChatService.operatorWrite(chatId, "It leaves the warehouse today")
        next("messageArrived")

        boldChat.handleEvent("user_action", UserEvent(UserEvent.ActionTyping, true))
        // No callback reports what the operator sees, so the test sleeps half a second and then
        // prints whatever typing state ChatService holds for the visitor by then.
        Thread.sleep(500)
        println(">> the operator sees the visitor typing: ${ChatService.chat(chatId).visitorTyping}")

        boldChat.end()
        // The post-chat form arrives with chatEnded; rating is set to 9 and submitted, and
        // formSubmissionResult is awaited before destruct.
        val postChat = next("chatEnded") as PostChatData
        postChat.fields!!.first { it.key == "rating" }.value = "9"
        boldChat.submitForm(postChat.chatForm!!)
        next("formSubmissionResult")
        boldChat.destruct()
    }
}
