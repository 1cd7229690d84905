/*
 * A listener for tests that implements both BoldChatListener and AsyncListener and turns each
 * callback into a named Call appended to one list. record and await synchronize on the same
 * instance: record appends and wakes every waiter, and await re-scans the list after each wakeup
 * until a match turns up or its deadline passes. await searches from the oldest call, so a call
 * recorded before the wait is still found. A second wait for the same name returns that same old
 * call unless a match predicate skips it. waitFor is the polling alternative for conditions that
 * are not callbacks.
 */
package com.garrilio

import com.garrilio.async.core.AsyncListener
import com.garrilio.bold.BoldChatListener
import com.garrilio.bold.boldchat.core.PostChatData
import com.garrilio.bold.boldchat.core.PreChatData
import com.garrilio.bold.boldchat.core.UnavailabilityData
import com.garrilio.bold.boldchat.visitor.api.EndedReason
import com.garrilio.core.Chatter
import com.garrilio.core.FormResults

/**
 * Records every listener callback as a name and its values, for tests to wait on.
 */
class Recorder : BoldChatListener, AsyncListener {
    /**
     * A callback name with its arguments in the order record was given them.
     */
    class Call(val name: String, val values: List<Any?>) {
        /**
         * The first value, or null for callbacks recorded without values such as chatStarted.
         */
        val value: Any? get() = values.firstOrNull()
        /**
         * For example "operatorTyping[true]"; used in await's timeout message.
         */
        override fun toString() = "$name$values"
    }

    /**
     * Tests also read this list directly, e.g. calls.last(), to check order and counts.
     */
    val calls = mutableListOf<Call>()

    /**
     * Holding the monitor is required by notifyAll, which would otherwise throw
     * IllegalMonitorStateException; it also orders the append against await's scan.
     */
    @Synchronized
    fun record(name: String, vararg values: Any?) {
        calls.add(Call(name, values.toList()))
        (this as Object).notifyAll()
    }

    /** The first call named so, that matches, coming within the time given. */
    @Synchronized
    fun await(name: String, seconds: Long = 10, match: (Call) -> Boolean = { true }): Call {
        // The deadline is fixed once, so wakeups for unrelated calls do not extend it; the default
        // 10 s gives now plus 10000 ms.
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            // The oldest matching call wins, not the newest.
            calls.firstOrNull { it.name == name && match(it) }?.let { return it }
            val left = end - System.currentTimeMillis()
            // Checked before waiting, because wait(0) would block with no limit; the message lists
            // every call recorded so far.
            if (left <= 0) throw AssertionError("no $name within ${seconds}s; calls: $calls")
            (this as Object).wait(left)
        }
    }

    @Synchronized
    fun count(name: String) = calls.count { it.name == name }

    /**
     * Both chatCreated overloads record under one name; this one stores a possibly null form, and
     * the no-argument overload stores nothing. In either case value is null when there is no form.
     */
    override fun chatCreated(formData: PreChatData?) = record("chatCreated", formData)
    override fun chatCreated() = record("chatCreated")
    override fun chatStarted() = record("chatStarted")
    /**
     * Only the operator's name is kept, placed first so value is that name.
     */
    override fun chatAccepted(timestamp: Long, operator: Chatter) = record("chatAccepted", operator.name, timestamp)
    override fun chatEnded(formData: PostChatData?) = record("chatEnded", formData)
    override fun chatEnded(endedReason: EndedReason) = record("chatEnded", endedReason)
    override fun chatUnavailable(formData: UnavailabilityData?) = record("chatUnavailable", formData)
    override fun chatReconnected() = record("chatReconnected")
    override fun formSubmissionResult(submissionData: FormResults) = record("formSubmissionResult", submissionData)
    override fun operatorTyping(isTyping: Boolean) = record("operatorTyping", isTyping)
    override fun visitorInfoUpdated() = record("visitorInfoUpdated")
    override fun queuePositionUpdate(position: Int, cancelWaitEnabled: Boolean) = record("queuePositionUpdate", position, cancelWaitEnabled)
    /**
     * Values are reordered to message, sender, timestamp, so values.take(2) gives text and sender.
     */
    override fun messageArrived(message: String, timestamp: Long, sender: String) = record("messageArrived", message, sender, timestamp)
    /**
     * Recorded as message, id, sender, timestamp.
     */
    override fun messageReceived(message: String, messageId: String, timestamp: Long, sender: String) =
        record("messageReceived", message, messageId, sender, timestamp)
    /**
     * Name first, so value is the operator's name.
     */
    override fun operatorChanged(chatter: Chatter) = record("operatorChanged", chatter.name, chatter.avatar)
    override fun error(code: Int, message: String?, data: Any?) = record("error", code, message, data)
    override fun onMissedFetched(status: Int) = record("onMissedFetched", status)
    override fun lastReceivedIdUpdate(id: String) = record("lastReceivedIdUpdate", id)
}

/** Waits up to 10 s for the condition, polling. */
fun waitFor(condition: () -> Boolean) {
    // The condition runs on the calling thread every 50 ms and fails only at a check made after
    // the 10 s deadline while it is still false.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in 10s")
        Thread.sleep(50)
    }
}
