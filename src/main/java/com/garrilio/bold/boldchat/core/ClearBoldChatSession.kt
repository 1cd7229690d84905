/*
 * Wraps a visitor chat API account and its current chat in one session that tracks a
 * BoldChatState, forwards every chat callback to a single BoldChatSessionListener, and runs a
 * background pinger while a chat is waiting or active. Builder.build creates the session and
 * stores a configured Account. The first start() asks that account to create a chat, and
 * onChatCreated stores the chat and moves to Created. A later start() then calls startChat. All
 * API requests pass the one CallBackListeners object, whose callbacks update chatState,
 * chatSession and chatAnswered and then notify the session listener, while the ChatPinger
 * coroutine reads the same state from a background dispatcher.
 */
package com.garrilio.bold.boldchat.core

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View

import com.garrilio.Typer
import com.garrilio.bold.boldchat.visitor.api.Account
import com.garrilio.bold.boldchat.visitor.api.Chat
import com.garrilio.bold.boldchat.visitor.api.ChatAvailabilityListener
import com.garrilio.bold.boldchat.visitor.api.ChatFinishedListener
import com.garrilio.bold.boldchat.visitor.api.ChatListener
import com.garrilio.bold.boldchat.visitor.api.ChatMessageListener
import com.garrilio.bold.boldchat.visitor.api.ChatQueueListener
import com.garrilio.bold.boldchat.visitor.api.ChatStartListener
import com.garrilio.bold.boldchat.visitor.api.ChatTyperListener
import com.garrilio.bold.boldchat.visitor.api.ChatUnavailableFormListener
import com.garrilio.bold.boldchat.visitor.api.CreateChatListener
import com.garrilio.bold.boldchat.visitor.api.EndedReason
import com.garrilio.bold.boldchat.visitor.api.Form
import com.garrilio.bold.boldchat.visitor.api.Message
import com.garrilio.bold.boldchat.visitor.api.PersonType
import com.garrilio.bold.boldchat.visitor.api.PostChat
import com.garrilio.bold.boldchat.visitor.api.PostChatSubmitListener
import com.garrilio.bold.boldchat.visitor.api.PreChat
import com.garrilio.bold.boldchat.visitor.api.UnavailableForm
import com.garrilio.bold.boldchat.visitor.api.internal.RequestUtil
import com.garrilio.core.FormResults
import com.garrilio.core.UnavailableReason
import com.garrilio.core.annotations.ErrorCodes
import com.nanorep.sdkcore.utils.NRError
import com.nanorep.sdkcore.utils.SystemUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Only Builder.build can construct the session, and build rejects an empty apiKey.
 */
class ClearBoldChatSession private constructor(val apiKey: String, val context: Context) {

    /**
     * Account configured by Builder.build, used whenever no chat is held.
     */
    private var chatAccount: Account? = null

    /**
     * Prefers the current chat's account, so after onChatCreated writes such as chatWindowID and
     * visitorID go to that account; falls back to chatAccount when chatSession is null, for
     * example after closeChat.
     */
    private val account:Account?
        get() {
            return chatSession?.account ?: chatAccount
        }
    /**
     * Set by onChatCreated and by onChatUnavailable; cleared by closeChat and by start just before
     * a new chat is requested.
     */
    internal var chatSession: Chat? = null
        private set
    private var sStatus: String? = null
    /**
     * Drives start, endChat and the pinger; the pinger keeps looping only while this state's
     * ordinal is at most ChatActive's, so the declaration order of BoldChatState matters.
     */
    private var chatState: BoldChatState = BoldChatState.Idle
    /**
     * personID of the last typer whose identity was reported, so operatorChanged fires only when a
     * different person starts typing.
     */
    private var currentTyperID: Long? = null
    /**
     * The pinger loop exits once this field no longer refers to the pinger running it.
     */
    private var chatPinger: ChatPinger = ChatPinger()
    /**
     * One object serves as every listener and request callback, so all API results arrive through
     * it.
     */
    private val mCallBackListener: CallBackListeners = CallBackListeners()
    private var sessionListener: BoldChatSessionListener? = null
    /**
     * Ensures chatAccepted fires once per chat; closeChat resets it.
     */
    private var chatAnswered: Boolean = false
    /**
     * Passed to createChat on each start; Builder supplies the defaults.
     */
    var sessionParams: Map<String, String>? = null

    private val visitorId: Long
        get() {
            return chatSession?.visitorID ?: -1L
        }

    /**
     * Also true for ChatInactive, so a chat inactivated by an answer timeout can still take the
     * manual path in endChat.
     */
    fun isChatActive(): Boolean {
        return chatSession?.isConnected ?: false ||
                chatState == BoldChatState.ChatActive || chatState == BoldChatState.ChatInactive
    }


    /**
     * Returns the app's versionName, or "0" when the package lookup fails or versionName is null;
     * used only for the request info set in build.
     */
    private fun getVersion(): String {
        var version = "0"
        try {
            val pInfo: PackageInfo =
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
            version = pInfo.versionName ?: version
        } catch (e1: PackageManager.NameNotFoundException) {
            Log.e("BOLD", "Name not found", e1)
        }

        return version
    }

    private val visitorKey: String
            get() = "bc_VisitorID_" + apiKey.hashCode().toString()

    /**
     * Checks INTERNET for the calling or current process; start refuses to run without it.
     */
    private fun isInternetPermissionAvailable(): Boolean {

        val res: Int = context.checkCallingOrSelfPermission(Manifest.permission.INTERNET)
        return res == PackageManager.PERMISSION_GRANTED

    }

    /**
     * Does nothing when no account is available.
     */
    fun setCustomizedChatWindowId(id: Long) {

        account?.chatWindowID = id

    }

    /**
     * Acts as a small state machine: the same call first creates a chat and, once the state is
     * Created, starts it.
     */
    fun start() {
        // Reports PERMISSION_ERROR and drops any held chat; chatState is left unchanged.
        if (!isInternetPermissionAvailable()) {
            sessionListener?.chatSessionError(ErrorCodes.PERMISSION_ERROR, "internet permission is not available")
            closeChat()
            return
        }

        // With a chat held: Created starts it, an ended ChatActive chat is ended with Unknown, and
        // PreChat, PostChat or UnavailableChat return early so a pending form is kept.
        chatSession?.let {chat->
            when (chatState) {
                BoldChatState.Created -> {
                    // The state becomes ChatActive before startChat, so onChatUpdated and the
                    // pinger treat the chat as active before onChatStarted arrives.
                    chatState = BoldChatState.ChatActive
                    chatSession?.startChat(mCallBackListener)
                    return
                }
                BoldChatState.ChatActive -> {
                    if (chat.isEnded) {
                        // Unknown is not a manual reason, so endChat takes its system-ended branch
                        // and notifies chatSessionEnded.
                        endChat(EndedReason.Unknown)
                        return
                    }
                }

                BoldChatState.PreChat, BoldChatState.PostChat, BoldChatState.UnavailableChat -> {
                    return
                }

                else ->{}
            }
        }

        // Reached, for example, from Idle, Finished, or Created with no chat; the old reference is
        // dropped first and onChatCreated supplies the new one.
        if (chatState != BoldChatState.ChatActive && chatState != BoldChatState.ChatInactive) {
            Log.d("bold", "start: creating chat session")
            chatState = BoldChatState.InitialLoading
            chatSession = null
            account?.createChat(mCallBackListener, sessionParams)
        }
    }

    /**
     * Stops the pinger in every case. Only Operator and Visitor count as manual endings; any other
     * reason changes state only when the chat is ChatActive.
     */
    fun endChat(endedReason: EndedReason) {
        Log.d(TAG_ClearBoldChatSession, "Got endChat request chatState = $chatState")

        val manuallyEnded = endedReason == EndedReason.Operator || endedReason == EndedReason.Visitor
        chatPinger.stopRunning()

        if (manuallyEnded && isChatActive()) {
            chatState = BoldChatState.ChatEnding
            // When no operator ever answered, an unavailable form is requested with the
            // answerTimeout reason instead of finishing, and the outcome arrives in
            // onChatUnavailable or onChatUnavailableFailed. Otherwise finishChat leads to
            // onChatFinished.
            if (chatSession?.answered == null) {

                chatSession?.getUnavailableForm(UnavailableReason.answerTimeout, mCallBackListener)
            }
            else
            {
                Log.d(TAG_ClearBoldChatSession, "finishing chat session")
                chatSession?.finishChat(mCallBackListener)
            }
        } else if (!manuallyEnded && chatState == BoldChatState.ChatActive) {

            // The chat reference is kept here; only the state moves to ChatInactive before the
            // listener hears the reason.
            Log.d(TAG_ClearBoldChatSession, "chat was ended by system (error)");
            inactivateChat("chat was ended by system (error)");

            sessionListener?.chatSessionEnded(endedReason)
        }

    }

    private fun inactivateChat(reason: String) {
        Log.i("ClearBoldChatSession", "Chat got Inactive due to: $reason")
        chatState = BoldChatState.ChatInactive
    }

    /**
     * Leaves chatState unchanged, so callers set it, and does not remove the callback listeners
     * from the dropped chat.
     */
    fun closeChat() {
        chatPinger.stopRunning()
        chatSession = null
        chatAnswered = false
    }

    /**
     * Results reach the caller through a forwarding wrapper; does nothing when no account is
     * available.
     */
    fun getChatAvailability(availabilityListener: ChatAvailabilityListener) {
        account?.getChatAvailability(ChatAvailabilityWrapper(availabilityListener))
    }

    /**
     * Registration happens only when a listener is set and a chat exists; onChatCreated calls this
     * again so a newly created chat gets its listeners.
     */
    fun setListener(boldSessionListener: BoldChatSessionListener?) {
        sessionListener = boldSessionListener
        initChatSessionListeners()
    }

    private fun initChatSessionListeners() {
        if (null != sessionListener) {
            chatSession?.apply {
                addChatListener(mCallBackListener)
                addTyperListener(mCallBackListener)
                addMessageListener(mCallBackListener)
                addQueueListener(mCallBackListener)
            }
        }
    }

    /**
     * Unregisters the callbacks from the current chat only; a chat already dropped by closeChat is
     * not touched.
     */
    fun removeListener() {
        sessionListener = null
        chatSession?.apply {
            removeChatListener(mCallBackListener)
            removeTyperListener(mCallBackListener)
            removeMessageListener(mCallBackListener)
            removeQueueListener(mCallBackListener)
        }
    }

    /**
     * Returns the chat's id for the sent message, or 0 when no chat is held.
     */
    fun sendMessage(message: String): Long {

        return chatSession?.sendMessage(message) ?: 0
    }

    fun updateUserTypingIndication(isTyping: Boolean = false) {
        Log.d(
            TAG_ClearBoldChatSession, "Got user typing indication: $isTyping"
        );
        chatSession?.setVisitorTyping(isTyping)
    }

    /**
     * Notifies the error before ending. Both possible reasons are non-manual, so chatSessionEnded
     * follows only if the state was ChatActive, and closeChat then always drops the chat.
     */
    private fun fatalError(code: Int, error: String) {
        sessionListener?.chatSessionError(code, error)
        // -100 marks a network failure
        endChat(if (code == ErrorCodes.INPUT_OUTPUT_ERROR) EndedReason.Disconnected else EndedReason.Unknown)
        closeChat()
    }

    /**
     * Results come back through mCallBackListener; any other Form type, or a missing chat, does
     * nothing.
     */
    fun submitForm(form: Form) {
        when (form) {
            is PreChat -> chatSession?.submitPreChat(form, mCallBackListener)
            is PostChat -> chatSession?.submitPostChat(form, mCallBackListener)
            is UnavailableForm -> chatSession?.submitUnavailableEmail(form, mCallBackListener)

            else -> {
            }
        }
    }

    /**
     * Gets the branding string
     *
     * @param brandingKey The branding type we wish to search for
     * @param fallback    The fallback value we wish to use if the branding was not found
     * @return The branding value, the fallback, or the key itself if neither is available
     */
    fun getBranding(
        brandingKey: String,
        fallback: String? = null,
        brandings: Map<String, String>? = chatSession?.brandings
    ): String {
        // Example: key absent with fallback "Agent" gives "Agent"; key absent with a null fallback
        // gives the key itself. The default map is read from the chat at call time, so with no
        // chat only the fallback or key can return.
        var result = fallback
        if (brandings!=null && brandings.containsKey(brandingKey)) {
            result = brandings[brandingKey] ?: fallback
        }

        return result ?: brandingKey
    }

    /**
     * Implements every API listener interface so one instance can be passed everywhere and route
     * results back into the session state.
     */
    private inner class CallBackListeners : CreateChatListener, ChatStartListener,
        ChatFinishedListener, ChatTyperListener, ChatListener,
        ChatMessageListener, ChatQueueListener, PostChatSubmitListener, ChatUnavailableFormListener {

        override fun onChatCreated(preChat: PreChat?, chat: Chat) {
            // Stores the chat before setListener so the listeners are registered on this chat,
            // then marks Created, notifies the listener and starts pinging.
            chatSession = chat
            setListener(sessionListener)
            chatState = BoldChatState.Created
            sessionListener?.chatSessionCreated(preChat, chat)
            chatPinger.start(chat)

            // account now resolves to the chat's account; a non-zero stored visitor ID that
            // differs from the chat's only logs a warning before it is overwritten.
            if (account?.visitorID != 0L && account?.visitorID != chat.visitorID) {
                Log.w("ClearBoldChatSession", "onChatCreated: something may be wrong, chat reference was changed")
            }

            account?.visitorID = chat.visitorID

            Log.i("ClearBoldChatSession",
                    "onChatCreated: Passing visitor info update for chatID = " + chat.chatID + " and visitorID = " + chat.visitorID)
            sessionListener?.visitorInfoUpdated(chat.chatID, chat.visitorID)

        }

        /**
         * For INPUT_OUTPUT_ERROR the message is replaced by the network-failure branding when
         * present; otherwise the API message is kept.
         */
        override fun onChatCreateFailed(failType: Int, message: String) {

            var failureMessage: String = message
            // Check if the error came from the network
            if (failType == ErrorCodes.INPUT_OUTPUT_ERROR) {
                failureMessage = getBranding("api#generic#network_failed", message, chatSession?.brandings)
            }
            fatalError(failType, failureMessage)

        }

        override fun onChatStarted() {

            chatState = BoldChatState.ChatActive
            sessionListener?.chatSessionStarted()
        }

        /**
         * Setting ChatInactive first means fatalError's endChat finds no ChatActive state, so the
         * listener receives chatSessionError but no chatSessionEnded.
         */
        override fun onChatStartFailed(failType: Int, message: String) {

            inactivateChat("chat start failed")
            fatalError(failType, message)
        }

        override fun onChatUnavailable(
            unavailableReason: UnavailableReason,
            unavailableForm: UnavailableForm?,
            chat: Chat,
            brandings: Map<String, String>
        ) {
            // Keeps the chat so a later submitForm can reach it; chatState is not changed here.
            chatSession = chat

            this.onChatUnavailable(unavailableReason, unavailableForm, chat)
        }

        override fun onChatUnavailable(
            unavailableReason: UnavailableReason,
            unavailableForm: UnavailableForm?,
            chat: Chat
        ) {
            // A form is forwarded only when it has at least one field; a missing or empty form is
            // reported as null.
            if (unavailableForm != null && unavailableForm.formFields.size > 0) {
                sessionListener?.chatSessionUnavailable(unavailableReason, unavailableForm, chat)
            } else {
                sessionListener?.chatSessionUnavailable(unavailableReason, null, chat)  // pass null when report unavailable
            }
        }

        override fun onChatFatalError(failType: Int, message: String) {
            fatalError(failType, message)
        }

        /**
         * An ended chat ends the session only while ChatActive. For an answered active chat, the
         * first update fires chatAccepted and later updates forward only the operator's typing
         * state.
         */
        override fun onChatUpdated(chat: Chat) {

            Log.v(TAG_ClearBoldChatSession, "chatState = $chatState")

            if (chat.isEnded) {
                if (chatState == BoldChatState.ChatActive) {
                    endChat(chat.endedReason)
                }
            } else {
                if (chatState == BoldChatState.ChatActive && chat.answered != null) {
                    // Takes the first typer whose personType is Operator; when none exists, a bare
                    // Operator Typer named through prepareOperator is sent with chatAccepted.
                    val operatorTyper = chat.typers.values.firstOrNull { it.personType == PersonType.Operator }

                    if (!chatAnswered) {
                        chatAnswered = true
                        sessionListener?.apply {
                            chatAccepted(
                                chat.answered.time,
                                prepareOperator(operatorTyper ?: Typer(PersonType.Operator))
                            )
                        }

                        operatorTyper?.let {
                            sessionListener?.operatorChanged(it)
                        }
                    } else operatorTyper?.let { onOperatorTypingChanged(it.isTyping) }
                }
            }
        }

        /**
         * Mutates the given Typer: an empty name becomes the "api#chat#operator" branding, else
         * the role, else the key itself.
         */
        fun prepareOperator(operatorTyper: Typer): Typer {

            if (TextUtils.isEmpty(operatorTyper.name)) {

                operatorTyper.name =
                    getBranding("api#chat#operator", operatorTyper.role)
            }

            return operatorTyper
        }

        /**
         * Ignored until the chat is answered. Example: operator 7 types, so its identity is
         * reported; 7 again sends only typing state; after a visitor typer replaces
         * currentTyperID, operator 7 is reported as changed again.
         */
        override fun onTyperUpdated(typer: Typer) {
            if (chatSession != null && chatSession?.answered != null) {

                var cTyper: Typer? = null
                if ((currentTyperID == null || currentTyperID != typer.personID)
                    && chatState != BoldChatState.ChatEnding
                ) {
                    currentTyperID = typer.personID
                    cTyper = typer
                }

                if (typer.personType == PersonType.Operator) {
                    onOperatorTypingChanged(typer.isTyping, cTyper)
                }
            }
        }

        private fun onOperatorTypingChanged(isTyping: Boolean, typer: Typer? = null) {

            sessionListener?.apply {

                operatorTyping(isTyping)

                typer?.let { operatorChanged(prepareOperator(it)) }
            }
        }

        /**
         * The reason is read before closeChat can clear chatSession.
         */
        override fun onChatFinished(ended: Chat, postChat: PostChat?) {

            val endedReason = chatSession?.endedReason ?: EndedReason.Unknown

            if (postChat == null) {

                // Compared by identity, so a callback for an earlier chat leaves the current
                // session untouched.
                if (ended === chatSession) {

                    chatState = BoldChatState.Finished
                    closeChat()
                } else {
                    Log.d("BOLD", "Chat context changed, onChatFinished context no longer valid.")
                }
            } else //not null
            {
                // With a post-chat form the chat and state are kept so the form can be submitted;
                // the email field's extra heading falls back to the branding key when no value
                // exists.
                val emailField = postChat.getFormField("email")

                emailField?.setAdditionalHeading(
                    getBranding(
                        "api#email#transcript",
                        null
                    )
                )
            }

            // Runs in both branches, with or without a post-chat form.
            sessionListener?.chatSessionEnded(endedReason, postChat, ended)
        }

        override fun onPreliminaryMessageAdded(message: Message) {
        }

        /**
         * Messages whose personType is neither Operator nor Visitor are not forwarded.
         */
        override fun onMessageAdded(message: Message) {
            // only receive message from operator
            if ((null != sessionListener) && (message.personType == PersonType.Operator)) {
                sessionListener?.messageArrived(message.text, message.name, message.created)
            }

            // notify application that there is a message arrived
            if ((null != sessionListener) && (message.personType == PersonType.Visitor)   ) {
                sessionListener?.messageReceived(
                    message.text,
                    message.messageID,
                    message.name,
                    message.created
                )
            }
        }

        override fun onAutoMessage(text: String) {

        }

        /**
         * Forwards the queue position and whether the unavailable form is enabled unchanged.
         */
        override fun onUpdateQueue(position: Int, unavailableFormEnabled: Boolean) {

            Log.d(TAG_ClearBoldChatSession, "OnUpdateQueue: position in queue = $position")
            sessionListener?.queuePositionUpdate(position, unavailableFormEnabled)
        }

        override fun onPostChatSubmitted(postChatForm: Form) {
            // The session is finished and dropped before the listener is told the form was
            // accepted.
            chatState = BoldChatState.Finished
            closeChat()

            sessionListener?.formSubmissionResult(FormResults("PostChatForm"))
        }

        /**
         * Also finishes and drops the session; the failure reaches the listener as an NRError with
         * code -104 and the API message, not errorCode.
         */
        override fun onPostChatSubmitFailed(postChatForm: Form, errorCode: Int, message: String) {

            chatState = BoldChatState.Finished
            closeChat()

            sessionListener?.apply {
                formSubmissionResult(
                    FormResults(
                        "PostChatForm",
                        NRError((-104).toString(), message)
                    )
                )

            }
        }


        /**
         * Still reports unavailability, without a form, passing the current chat reference, which
         * may be null.
         */
        override fun onChatUnavailableFailed(
            reason: UnavailableReason,
            errorCode: Int,
            message: String
        ) {
            Log.e(
                TAG_ClearBoldChatSession,
                "onChatUnavailableFailed: failed to receive unavailability form due to \n$message\nPassing unavailability event with message"
            )
            sessionListener?.chatSessionUnavailable(
                reason,
                null,
                chatSession
            ) // pass null when report unavailable

        }

        /**
         * A null errorCode yields a FormResults with no error; any non-null code yields an NRError
         * with code -104 and the message.
         */
        override fun onUnavailableSubmissionResult(errorCode: Int?, message: String?) {

            chatState = BoldChatState.Finished
            closeChat()

            // chatSessionListener may have been reset to null by application
            sessionListener?.apply {
                formSubmissionResult(
                    FormResults(
                        "UnavailabilityForm",
                        errorCode?.let { NRError((-104).toString(), message) })
                )
            }

        }

    }

    /**
     * Collects configuration; each build() call creates a fresh session and Account from the
     * current field values.
     */
    class Builder(val context: Context, val apiKey: String) {

        private var boldSession: ClearBoldChatSession? = null

        var serverSet:String? = null
        var extraData: Map<String, Any>? = null
        var visitorId: Long = 0
        var skipPreChat = false
        var sessionListener:BoldChatSessionListener? = null
        /**
         * Default request parameters asking the server to include branding values, chat window
         * settings and layered branding values.
         */
        var sessionParams:Map<String, String> = mutableMapOf(
            "IncludeBrandingValues" to true.toString(),
            "IncludeChatWindowSettings" to true.toString(),
            "IncludeLayeredBrandingValues" to true.toString()
        )

        /**
         * Order matters: the session is created, the API key checked, request info set, listener
         * and parameters applied, and the account stored last.
         */
        @SuppressLint("SetJavaScriptEnabled")
        fun build():ClearBoldChatSession{

            boldSession = ClearBoldChatSession(apiKey,context)

            // An empty key throws RuntimeException before any other setup.
            if (TextUtils.isEmpty(boldSession?.apiKey)) {
                throw RuntimeException("No API Key configured")
            }

            try {
                // Produces text like "app.pkg/1.2 (1080x1920-420dpi)"; any exception is only
                // logged.
                val dm = boldSession!!.context.resources.displayMetrics
                RequestUtil.setAdditionalInfo(
                    boldSession!!.context.packageName + "/" + boldSession!!.getVersion()
                            + " (" + dm.widthPixels + "x" + dm.heightPixels
                            + "-" + dm.densityDpi + "dpi)"
                )
            } catch (e: Exception) {
                Log.i(
                    "BOLD",
                    "Failed to add some extra info to user agent string (non critical)",
                    e
                )
            }

            boldSession?.apply {

                // No chat exists yet, so this only stores the listener; registration happens in
                // onChatCreated.
                setListener(this@Builder.sessionListener)
                sessionParams = this@Builder.sessionParams
            }

            // Create the account
            val account = Account(apiKey)

            account.serverSet = serverSet
            account.extraData = extraData
            account.setSkipPreChat(skipPreChat)

            ((extraData?.get("language")) as? String)?.let {
                account.setLanguage(it)
            }

            account.setVisitorID(visitorId)
            // Only a Long value is used; an Int or a missing "department" entry fails the cast and
            // gives 0.
            account.departmentID = ((extraData?.get("department")) as? Long) ?: 0

            // start reads the account through the account getter, so it has nothing to create a
            // chat with until this assignment.
            boldSession?.chatAccount = account

            return boldSession!!
        }
    }

    /**
     * Forwards availability results to the wrapped listener; a null listener drops them.
     */
    private inner class ChatAvailabilityWrapper(internal var mAvailabilityListener: ChatAvailabilityListener?) :
        ChatAvailabilityListener {

        override fun onChatAvailable() {

            mAvailabilityListener?.onChatAvailable()
        }

        override fun onChatUnavailable(unavailableReason: UnavailableReason) {

            mAvailabilityListener?.onChatUnavailable(unavailableReason)
        }

        override fun onChatAvailabilityFailed(failType: Int, message: String?) {

            mAvailabilityListener?.onChatAvailabilityFailed(failType, message)
        }
    }

    /**
     * A click with "#cancel_queue" stops the pinger and marks ChatEnding; any other URL does
     * nothing.
     */
    private inner class LinkActionSpan constructor(private val mUrl: String) : ClickableSpan() {

        override fun onClick(view: View) {
            if ("#cancel_queue" == mUrl) {
                this@ClearBoldChatSession.chatPinger.stopRunning()
                chatState = BoldChatState.ChatEnding
            }
        }
    }

    /**
     * Polls the chat from a coroutine: it pings, watches for the answer timeout and checks the
     * heartbeat.
     */
    inner class ChatPinger {

        /**
         * mLastPing starts at 0, so the first loop pings immediately.
         */
        private var mRunning: Boolean = true
        private var mLastPing: Long = 0
        private var pingJob: Job? = null

        /**
         * Launches pingChat on Dispatchers.Default, so the loop reads chatState and the chat's
         * fields off the caller's thread.
         */
        fun start(chat: Chat) {
            mRunning = true
            pingJob = GlobalScope.launch(Dispatchers.Default) { pingChat(chat) }
        }

        /**
         * Clears the flag for the loop check and cancels the job, which interrupts a pending
         * delay.
         */
        fun stopRunning() {
            mRunning = false
            pingJob?.cancel()
        }

        /**
         * Runs while not stopped, while this pinger is still the session's one, and while the
         * state's ordinal is at most ChatActive's.
         */
        suspend fun pingChat(chat: Chat) {
            while (mRunning && chatPinger == this && chatState.ordinal <= BoldChatState.ChatActive.ordinal) {
                var sleepTime = 5000L

                val currentTime = SystemUtil.syncedCurrentTimeMillis()
                // Pings at most once per 30 s by the synced clock, even though the loop may wake
                // every 5 s.
                if (mLastPing + 30000 < currentTime) {
                    Log.d("BOLD", "Pinging Chat")
                    mLastPing = currentTime
                    chat.pingChat(false, null)
                }

                // Example: answerTimeout 60 and started at T with no answer; after T + 60000 ms
                // the pinger stops, the chat goes inactive, and an unavailable form is requested.
                if (chatState == BoldChatState.ChatActive && chat.answerTimeout > 0 && chat.started != null && chat.answered == null
                    && System.currentTimeMillis() > chat.started.time + (chat.answerTimeout * 1000)
                ){ // If we have waited for longer than the answer timeout
                    stopRunning()
                    inactivateChat("answer timeout")
                    chat.getUnavailableForm(UnavailableReason.answerTimeout, mCallBackListener)
                }

                // Heartbeat check applies only to an answered, not yet ended chat; a timed-out one
                // is ended as Disconnected, which endChat treats as a system ending.
                if (chat.started != null && chat.answered != null && chat.ended == null){
                    if (chat.isTimedOut()){
                        Log.e("heartbeat", "chat had timedout, no heartbeat. Disconnecting...")
                        endChat(EndedReason.Disconnected)
                        stopRunning()
                    }
                }

                // Polls every 5 s before the chat is answered, then every 30 s.
                if (chat.answered != null)
                    sleepTime = 30000

                delay(sleepTime) // Sleep before trying again to ping the service
            }

            Log.d("BOLD", "Chat pinger stopped")
        }
    }

    companion object {
        /**
         * Log tag shared by the session and its inner classes.
         */
        const val TAG_ClearBoldChatSession: String = "ClearBoldChatSession"
    }
}
