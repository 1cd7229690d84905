/*
 * BoldChat wraps one ClearBoldChatSession and relays its callbacks to a weakly held
 * BoldChatListener. prepare builds the session from visitorInfo and the given parameters, and
 * start launches it; calling start without a prepared session reports an error instead.
 * InternalSessionListener turns session events into listener calls, and adds the current brandings
 * and session context to form data. visitorInfo is read when the session is built and updated by
 * visitorInfoUpdated. destruct drops the session and clears the listener, and ChatAvailability
 * queries an account without any session.
 */
package com.garrilio.bold

import android.content.Context
import android.util.Log

import com.garrilio.bold.boldchat.core.BoldChatSessionListener
import com.garrilio.bold.boldchat.core.ClearBoldChatSession
import com.garrilio.bold.boldchat.core.Configuration
import com.garrilio.bold.boldchat.core.PostChatData
import com.garrilio.bold.boldchat.core.PreChatData
import com.garrilio.bold.boldchat.core.UnavailabilityData
import com.garrilio.bold.boldchat.visitor.api.Account
import com.garrilio.bold.boldchat.visitor.api.Chat
import com.garrilio.bold.boldchat.visitor.api.ChatAvailabilityListener
import com.garrilio.bold.boldchat.visitor.api.DepartmentsResponse
import com.garrilio.bold.boldchat.visitor.api.EndedReason
import com.garrilio.bold.boldchat.visitor.api.Form
import com.garrilio.bold.boldchat.visitor.api.PostChat
import com.garrilio.bold.boldchat.visitor.api.PreChat
import com.garrilio.bold.boldchat.visitor.api.UnavailableForm
import com.garrilio.core.AccountDetails
import com.garrilio.core.Chatter
import com.garrilio.core.FormResults
import com.garrilio.core.chatId
import com.garrilio.core.skipPrechat
import com.garrilio.core.visitorId
import com.garrilio.core.UnavailableReason
import com.garrilio.core.UserEvent
import com.nanorep.nanoengine.model.conversation.SessionInfo
import com.nanorep.sdkcore.utils.Event
import com.nanorep.sdkcore.utils.EventListener
import com.nanorep.sdkcore.utils.log

import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.Date

class BoldChat : EventListener {

    /**
     * Only a weak reference to the listener is held. If the listener is collected, or destruct
     * clears the reference, listener yields null and every relayed callback is dropped without
     * error.
     */
    var wListener: WeakReference<BoldChatListener>? = null

    val listener: BoldChatListener?
        get() = this.wListener?.get()

    /**
     * Only skipPrechat, visitorId and extraData are read, and only when prepare builds the
     * session. visitorInfoUpdated writes chatId and visitorId back here, so a later prepare reuses
     * them.
     */
    var visitorInfo: SessionInfo = SessionInfo()

    private var boldSession: ClearBoldChatSession? = null

    /**
     * This is null until prepare succeeds and the session exposes a chatSession. Until then
     * getBranding and getSetting return their fallback, and the callbacks attach an empty
     * brandings map.
     */
    private val chatConfig: Configuration?
        get() = this.boldSession?.chatSession?.configuration

    var dateFormat: DateFormat? = null

    /**
     * Returns this so calls can chain, e.g. prepare(ctx, key).start(). If the builder throws a
     * RuntimeException, the session stays null and the exception is rethrown as an
     * IllegalStateException that carries the original cause.
     */
    fun prepare(context: Context, apiKey: String, sessionParams: Map<String, String> = mapOf()):BoldChat {
        Log.d(TAG_BoldChat, "BoldChat: building chat session")
        try {
            val builder = ClearBoldChatSession.Builder(context, apiKey)
            builder.sessionListener = InternalSessionListener()
            builder.skipPreChat = this.visitorInfo.skipPrechat
            builder.visitorId = this.visitorInfo.visitorId
            builder.extraData = this.visitorInfo.extraData
            // toMutableMap makes a new map, so later changes to the caller's map do not reach the
            // builder.
            builder.sessionParams = sessionParams.toMutableMap()
            boldSession = builder.build() // May throw exception: RuntimeException
        } catch (ex: RuntimeException) {
            // Resetting here means a failed prepare makes start report the error rather than start
            // an earlier session.
            boldSession = null
            throw IllegalStateException("Session creation failure", ex)
        }
        return this
    }

    /**
     * Same as start, kept as a second entry point.
     */
    fun create(): BoldChat {
        return this.start()
    }

    fun start(): BoldChat {
        Log.d(TAG_BoldChat, "BoldChat: starting chat")
        // Without a prepared session nothing throws. The listener gets error 404 with
        // "illegal_state_error".
        if (boldSession != null) {
            boldSession!!.start()
        } else {
            listener?.error(404, "illegal_state_error")
        }
        return this
    }

    fun end() {
        Log.d(TAG_BoldChat, "BoldChat: user ending chat, ${this.boldSession?.isChatActive() ?: "not active"}")
        // With an active chat, ending goes through the session, and chatEnded arrives later
        // through chatSessionEnded with the post-chat form. Otherwise the listener gets chatEnded
        // at once with reason Visitor and no form, brandings or context, so the caller sees an end
        // either way.
        if (boldSession != null && boldSession!!.isChatActive()) {
             boldSession?.endChat(EndedReason.Visitor)
        } else {
            this.listener?.chatEnded(PostChatData(EndedReason.Visitor))
        }
    }

    fun postMessage(message: String): Long {
        Log.d(TAG_BoldChat, "BoldChat: postMessage $message")
        // Returns 0 when no session exists; otherwise it returns whatever id the session assigns
        // to the message.
        return this.boldSession?.sendMessage(message) ?: 0
    }

    fun isChatActive(): Boolean {
        return boldSession?.isChatActive() ?: false
    }

    /**
     * After this, start reports the 404 error until prepare runs again. listener returns null
     * because the weak reference's referent is cleared, so a new wListener must be assigned.
     */
    fun destruct() {
        Log.d(TAG_BoldChat, ":destruct")
        this.boldSession?.removeListener()
        boldSession?.closeChat()
        boldSession = null
        wListener?.clear()
    }

    fun submitForm(form: Form) {
        this.boldSession?.submitForm(form)
    }

    fun getBranding(brandingKey: String, fallback: String? = null): String? {
        // Falls back when there is no configuration, no brandings or no entry for the key.
        return this.chatConfig?.brandings?.get(brandingKey) ?: fallback
    }

    fun getSetting(settingKey: String, fallback: Boolean? = null): Boolean? {
        // Settings are strings, and String.toBoolean is true only for "true" in any case. So "1"
        // gives false rather than the fallback; the fallback is used only when the configuration
        // or the key is missing.
        return this.chatConfig?.settings?.get(settingKey)?.toBoolean() ?: fallback
    }

    companion object {
        const val CustomizableChatWindowID = 2278983498331504522
        const val TAG_BoldChat = "BoldChat"

        /**
         * A settings key meant for getSetting.
         */
        const val FileUploadSettings = "EnableFileTransfer"
    }

    private inner class InternalSessionListener : BoldChatSessionListener{
        override fun chatSessionStarted() {
            Log.d(TAG_BoldChat, "BoldChat:event: chatSessionStarted")
            this@BoldChat.listener?.chatStarted()
        }

        override fun chatSessionCreated(prechatForm: PreChat?, chat: Chat) {
            Log.d(TAG_BoldChat, "BoldChat:event: chatSessionCreated")
            // With no pre-chat form the listener receives chatCreated(null). Otherwise the form is
            // wrapped with the current brandings (empty if there is no config) and the session
            // context.
            this@BoldChat.listener?.chatCreated(prechatForm?.let {
                PreChatData(
                    prechatForm,
                    this@BoldChat.chatConfig?.brandings ?: mapOf(),
                    this@BoldChat.boldSession?.context
                )
            })
        }

        override fun chatSessionEnded(endedReason: EndedReason, postChatForm: PostChat?, chat: Chat?) {
            Log.d(TAG_BoldChat, "BoldChat:event: chatSessionEnded")
            this@BoldChat.listener?.chatEnded(PostChatData(
                endedReason,
                postChatForm,
                this@BoldChat.chatConfig?.brandings ?: mapOf(),
                this@BoldChat.boldSession?.context
            ))
        }

        override fun chatSessionUnavailable(reason: UnavailableReason?, unavailableForm: UnavailableForm?, chat: Chat?) {
            Log.d(TAG_BoldChat, "BoldChat:event: chatSessionUnavailable")
            this@BoldChat.listener?.chatUnavailable(
                UnavailabilityData(
                    reason,
                    unavailableForm,
                    this@BoldChat.chatConfig?.brandings ?: mapOf(),
                    this@BoldChat.boldSession?.context
                )
            )
        }

        override fun chatSessionClosed() {
            Log.d(TAG_BoldChat, "BoldChat:event: chatSessionClosed")
        }

        override fun messageArrived(message: String, sentBy: String, sentOnClientDate: Date) {
            Log.d(TAG_BoldChat, "BoldChat:event: messageArrived: ${message.log()}, $sentBy, $sentOnClientDate")
            // The Date becomes epoch milliseconds, and the argument order changes: the time now
            // comes before sentBy.
            this@BoldChat.listener?.messageArrived(message, sentOnClientDate.time, sentBy)
        }

        override fun messageReceived(message: String, id: Long, sentBy: String, sentOnServerDate: Date) {
            Log.d(TAG_BoldChat, "BoldChat:event: messageReceived by server: $id, $sentBy, $sentOnServerDate")

            // The numeric message id is passed on as a string.
            this@BoldChat.listener?.messageReceived(message, id.toString(), sentOnServerDate.getTime(), sentBy);
        }

        override fun operatorChanged(operator: Chatter) {
            this@BoldChat.listener?.operatorChanged(operator)
        }

        override fun operatorTyping(start: Boolean) {
            Log.d(TAG_BoldChat, "BoldChat:event: operatorTyping")
            this@BoldChat.listener?.operatorTyping(start)
        }

        override fun chatSessionError(errorCode: Int, errorMessage: String?, data: Any?) {
            Log.d(TAG_BoldChat, "BoldChat:event: chatSessionError: $errorCode, $errorMessage")
            this@BoldChat.listener?.error(errorCode, errorMessage, data)
        }

        /**
         * chatId is always overwritten, but visitorId is only replaced when it is non-null, so a
         * null keeps the previous id.
         */
        override fun visitorInfoUpdated(chatId: Long, visitorId: Long?){
            visitorInfo.chatId = chatId
            visitorId?.let { visitorInfo.visitorId = visitorId }
            this@BoldChat.listener?.visitorInfoUpdated()
        }

        override fun chatAccepted(timestamp: Long, operator: Chatter) {
            Log.d(TAG_BoldChat, "BoldChat: chat just got accepted by operator: ${operator.name}")

            this@BoldChat.listener?.chatAccepted(timestamp, operator)
        }

        override fun formSubmissionResult(submissionData: FormResults) {
            Log.d(
                TAG_BoldChat,
                "BoldChat: got form submission result form:${submissionData.data} with error: ${submissionData.error}}"
            )
            this@BoldChat.listener?.formSubmissionResult(submissionData)
        }

        override fun queuePositionUpdate(position: Int, cancelWaitEnabled: Boolean) {
            this@BoldChat.listener?.queuePositionUpdate(position, cancelWaitEnabled)
        }
    }

    /**
     * Only "user_action" events whose UserEvent action is "userTyping" are acted on. If data is
     * not a Boolean, or is null, typing is reported as false; every other event is ignored.
     */
    override fun handleEvent(name: String, event: Event) {
        when (name) {
            "user_action" -> {
                val ue = event as? UserEvent
                when (ue?.action) {
                    "userTyping" -> {
                        this.boldSession?.updateUserTypingIndication(ue.data as? Boolean ?: false)
                    }
                    else -> {
                    }
                }
            } else -> {
            }
        }
    }

    /**
     * Returns null before prepare or while the session has no chatSession. All ids become strings,
     * and a null serverSet becomes "".
     */
    fun sessionInfo() : AccountDetails? {
        return this.boldSession?.chatSession?.let { session ->
            AccountDetails().apply {
                clientId = session.clientID.toString()
                chatId = session.chatID.toString()
                accountId = session.account.accessKey.accountId.toString()
                serverSet = session.account.accessKey.serverSet ?: ""
                visitorId = session.visitorID.toString()
            }
        }
    }

    /**
     * Works without any BoldChat session; each call builds a new Account from the api key.
     */
    class ChatAvailability {
        fun checkAvailability(apiKey: String, visitorId: Long = 0, departmentId: Long = 0, callback: ChatAvailabilityListener) {
            val account = Account(apiKey)
            // A departmentId of 0 or less leaves the department unset, while the visitor id is
            // always set, defaulting to 0.
            if (departmentId > 0) account.setDepartmentID(departmentId)
            account.setVisitorID(visitorId)
            account.getChatAvailability(callback)
        }

        fun availableDepartments(apiKey: String, callback: DepartmentsResponse) {
            val account = Account(apiKey)
            account.getAvailableDepartments(callback)
        }
    }
}
