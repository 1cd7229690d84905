/*
 * Runs one live-chat session over a STOMP connection. start() fetches the async configuration over
 * HTTP and connects the stomp client; once connected, it subscribes to a per-sender topic and
 * sends start-chat, and the ack moves the session to ChatActive. Outgoing messages pass through
 * MessageSendingManager, which posts them, waits for acks and calls back into onMessageAcked or
 * handleFailedMessage. Incoming frames are parsed in onMessage, held in the manager's incoming
 * queue while start-chat or a history fetch is pending, and otherwise dispatched by type to the
 * listener. The state field and asyncDetails are touched from stomp callbacks and from GlobalScope
 * coroutines, while @Synchronized and syncLock serialize the message paths.
 */
package com.garrilio.async

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.garrilio.EndpointConfig
import com.garrilio.Typer
import com.garrilio.async.core.AsyncDetails
import com.garrilio.async.core.AsyncListener
import com.garrilio.async.core.AsyncMessage
import com.garrilio.async.core.AsyncConfigResponse
import com.garrilio.async.core.Content
import com.garrilio.async.core.DisconnectReason
import com.garrilio.async.core.IStompClient
import com.garrilio.async.core.IncomingContent
import com.garrilio.async.core.IncomingMessage
import com.garrilio.async.core.Message
import com.garrilio.async.core.MessageType
import com.garrilio.async.core.StompClientListener
import com.garrilio.async.core.UserContent
import com.garrilio.async.core.UserMessage
import com.garrilio.async.core.areEquals
import com.garrilio.async.core.getHistoryAckMsg
import com.garrilio.async.core.getHistoryMsg
import com.garrilio.async.core.startChatMsg
import com.garrilio.async.core.finishChatMsg
import com.garrilio.async.core.messageMsg
import com.garrilio.async.core.historyMsg
import com.garrilio.async.core.errorMsg
import com.garrilio.async.core.conversationMsg
import com.garrilio.async.core.DISCONNECTION_ERROR
import com.garrilio.async.core.WS_STATUS_CANCELED
import com.garrilio.async.core.WS_STATUS_OK
import com.garrilio.async.stompclient.okhttpstompclient.implementation.StompClient
import com.garrilio.bold.ApiFactory
import com.garrilio.bold.boldchat.core.BoldChatState
import com.garrilio.bold.boldchat.visitor.api.AccessKey
import com.garrilio.bold.boldchat.visitor.api.EndedReason
import com.garrilio.bold.boldchat.visitor.api.PersonType
import com.garrilio.core.Chatter
import com.garrilio.core.UnavailableReason
import com.garrilio.core.annotations.ErrorCodes
import com.nanorep.sdkcore.utils.ErrorException
import com.nanorep.sdkcore.utils.NRError
import com.nanorep.sdkcore.utils.SystemUtil
import com.nanorep.sdkcore.utils.isNullOr
import com.nanorep.sdkcore.utils.lazyM
import com.nanorep.sdkcore.utils.data.DataManager
import com.nanorep.sdkcore.utils.network.HttpRequest
import com.nanorep.sdkcore.utils.network.OnDataResponse
import com.nanorep.sdkcore.utils.network.Response
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.delay

/**
 * start() must run first, because senderId, send() and getBranding() all read the lateinit
 * asyncDetails and throw UninitializedPropertyAccessException before it is set.
 */
class AsyncSession(private val stompClient: IStompClient) : StompClientListener {

    lateinit var asyncDetails: AsyncDetails

    /**
     * Supplies the configuration step of start(): it begins as defaultAsyncDetailsFetcher, and
     * module code may replace it with another suspend function that returns filled-in details or
     * throws ErrorException.
     */
    internal var asyncDetailsFetch: suspend (AsyncDetails) ->
    AsyncDetails by lazyM { defaultAsyncDetailsFetcher }

    var listener: AsyncListener? = null
    /**
     * Callback fed by onMissedFetched(), first with the queued count and then with FetchDone;
     * fetchMissed installs versions that replace themselves after use.
     */
    private var onMissedFetched: ((Int) -> Unit)? = null

    /**
     * Sender id that was current before the latest onConnected; fetchMissed requests history under
     * it and then advances it to the current senderId.
     */
    private var previousSenderId: Long? = null
    private var state: BoldChatState = BoldChatState.Idle
    private var lastChatter: Chatter? = null
    /**
     * Timer started when get-history is acked; while it is active, incoming frames are queued and
     * a late history response is still accepted.
     */
    private var missedFetchTimeout: Job? = null

    /**
     * Keeps live agent messages from being reported in the middle of a history flush.
     */
    private val syncLock = ReentrantLock()

    private val messageManager = MessageSendingManager().apply {
        // A null error means the server acknowledged the message; any error string sends it to the
        // failure path by type.
        onMessageRemoved = { removed, ackMessage, error ->
            if (error == null) onMessageAcked(removed, ackMessage)
            else handleFailedMessage(removed, ackMessage, error)
        }
        // Puts a message on the wire with its id, so the ack's responseTo can be matched; with the
        // socket down the message fails at once with no ack.
        post = { asyncMessage, destination ->
            if (stompClient.isConnected) {
                stompClient.send(destination, asyncMessage.toString(), asyncMessage.id)
            } else handleFailedMessage(asyncMessage.payload, null, "stomp client is not connected")
        }
    }

    /**
     * Read and written through asyncDetails, so the id chosen in onConnected is reused on
     * reconnect unless shouldStartNewChat is set.
     */
    private var senderId: Long?
        get() = asyncDetails.senderId
        set(value) {
            asyncDetails.senderId = value
        }

    init {
        stompClient.listener = this
    }

    /**
     * Records the details, clears the incoming queue and the last operator, then starts the
     * configuration fetch and returns before any connection exists.
     */
    fun start(asyncDetails: AsyncDetails) {
        this.asyncDetails = asyncDetails

        state = BoldChatState.InitialLoading
        clearPreviousData()
        fetchAsyncConfig()
    }

    /**
     * Runs on the IO dispatcher in GlobalScope, detached from any caller; the fetched details
     * replace asyncDetails before connect() reads the endpoint.
     */
    private fun fetchAsyncConfig() = GlobalScope.launch(Dispatchers.IO) {
            supervisorScope {
                try {
                    val details = asyncDetailsFetch(asyncDetails)
                    asyncDetails = details
                    connect()
                } catch (ex: ErrorException) {
                    val code = ex.error.errorCode.toInt()
                    val message = ex.error.description ?: ex.error.reason
                    val reason = if (code == HttpURLConnection.HTTP_UNAVAILABLE) UnavailableReason.FeatureNotEnabled else UnavailableReason.Error
                    error(code, message, reason)
                }
            }
        }

    /**
     * Moves the state to Error by default before notifying; passing changeState = null leaves the
     * state untouched.
     */
    private fun error(code: Int = 0, message: String? = null, data: Any? = null, changeState: BoldChatState? = BoldChatState.Error) {
        changeState?.let { state = it }
        listener?.error(code, message, data)
    }

    /**
     * Does nothing once the session is Finished, so a configuration result that arrives after
     * end(true) cannot reopen it.
     */
    internal fun connect() {
        (if (state != BoldChatState.Finished) stompClient else null)?.apply {
            connect(asyncDetails.stompEndpoint, asyncDetails.ackTimeout, HeartBeat)
        }
    }

    /**
     * fetches any missing remote messages since last session if any
     */
    fun fetchMissed() {

        Log.d(TAG, "fetchMissed: previousSenderId = $previousSenderId")

        // With a previous sender, history is requested from the server; with none, only locally
        // queued frames are flushed.
        previousSenderId?.let { prevSender ->
            previousSenderId = senderId

            var subTopic: String? = null
            // Subscribes to the old sender's topic unless it equals the current one; a null
            // current sender counts as different, because the let yields null and null != false.
            if (senderId?.let { prevSender != it } != false) {
                Log.d(TAG, "@@@@@@@@@ fetchMissed: subscribing to previous sender = $prevSender")
                subTopic = prevSender.toString()
                stompClient.subscribe(subTopic, subTopic)
            }

            val lastReceivedId = asyncDetails.lastReceivedId ?: ""
            Log.d(TAG, "@@@@@@@@@ fetchMissed: call 'get-history', with lastReceivedId = $lastReceivedId")
            // Trace: with 3 queued messages, the first call gets 3, unsubscribes, reports 3 and
            // installs a one-shot that then reports FetchDone (0) and clears itself; with none,
            // the first call is the FetchDone one, which unsubscribes, reports 0 and leaves null.
            onMissedFetched = {
                subTopic?.let { subTopic -> stompClient.unsubscribe(subTopic, subTopic) }

                listener?.onMissedFetched(it)
                onMissedFetched = if (it > 0) ({ cnt ->
                    listener?.onMissedFetched(cnt)
                    onMissedFetched = null
                }) else null
            }
            // Unlike send(message), this names prevSender as the sender, and it is queued through
            // the manager like conversation messages.
            send(AsyncMessage(asyncDetails.appId, prepareMessage(getHistoryMsg).apply {
                // An id of "0" is treated the same as no id and is sent as an empty string.
                content.lastReceivedId = if (lastReceivedId != "0" ) lastReceivedId else ""
            }, prevSender.toString()), asyncDetails.outgoingChannel)

        } ?: kotlin.run {
            // With no earlier sender, the callback only forwards counts, and the flush runs
            // immediately to deliver whatever is queued, followed by FetchDone.
            onMissedFetched = { count ->
                listener?.onMissedFetched(count)
            }
            onMissedFetched()
        }
    }

    /**
     * Synchronized on the session, so frames are handled one at a time; malformed JSON is logged
     * and dropped, and targetTopic records which subscription delivered the frame.
     */
    @Synchronized
    override fun onMessage(targetTopic: String?, message: String) {

        val asyncMessage = try {
            Gson().fromJson(message, IncomingMessage::class.java).apply { this.targetTopic = targetTopic }
        } catch (jex: JsonSyntaxException) {
            Log.e(TAG, "!!! failed to parse incoming message: $message")
            null
        }

        asyncMessage?.let { aMessage ->
            handleIncomingMessage(aMessage)
        }
    }

    /**
     * True while the manager still holds a get-history message or its response timer is running.
     */
    private val isHistoryFetching: Boolean
        get() = messageManager.get(getHistoryMsg) != null || missedFetchTimeout?.isActive == true

    /**
     * Queues the frame while history or start-chat is pending, then lets the manager consume any
     * acknowledgement; a null from either step ends handling of this frame.
     */
    private fun handleIncomingMessage(aMessage: IncomingMessage) {
        var asyncMessage: IncomingMessage? = aMessage
        val isCurrentSender = isTargetedToSender(aMessage)

        Log.v(TAG, "handelMessage: $aMessage " +
                "current sender $senderId, isTargeted = $isCurrentSender, state = $state")

        if (isHistoryFetching || messageManager.get(startChatMsg) != null) {
            asyncMessage = messageManager.add(aMessage)
        }

        if (asyncMessage?.responseTo != null) {
            asyncMessage = messageManager.onMessage(asyncMessage)
        }
        asyncMessage?.let { retainedMessage ->
            handleRetainedMessage(retainedMessage)
        }
    }

    /**
     * Also used for non-message entries when the incoming queue is flushed.
     */
    private fun handleRetainedMessage(retainedMessage: IncomingMessage) {
        when (retainedMessage.type) {
            messageMsg -> {
                handleReceivedMessage(retainedMessage.content)
            }
            finishChatMsg -> {
                Log.d(TAG, "got finish-chat message: targetTopic = ${retainedMessage.targetTopic} senderId = $senderId")
                // Ends the chat only when the frame came on the current sender topic and no
                // start-chat is awaiting its ack; otherwise it is only logged.
                if (isTargetedToSender(retainedMessage) && messageManager.get(startChatMsg) == null) {
                    Log.i(TAG, "FinishChatMsg: agent has ended the chat")
                    disconnect(WS_STATUS_OK, "agent")
                }
            }
            historyMsg -> {
                handleHistoryResponse(retainedMessage.content)
            }
            errorMsg -> Log.e(TAG, "!!! Got an error ${retainedMessage.content}")

            else -> Log.w(TAG, "handleRetainedMessage: !!! no retained action available for retainedMessage: $retainedMessage")
        }
    }

    /**
     * If get-history is still pending, a synthetic get-history-ack closes that entry before the
     * messages are used. If it is not pending and no timer is running, or the timer has finished,
     * the response is dropped as late. Otherwise it arrived within the timeout and is used.
     */
    private fun handleHistoryResponse(response: IncomingContent) {
        val data = messageManager.get(getHistoryMsg)
        if (data != null) {
            messageManager.onMessage(IncomingMessage(getHistoryAckMsg, content = IncomingContent()).apply {
                responseTo = data.message.id
            })
            onHistory(response.messages)

        } else if (dismissHistoryResponse()) {
            Log.w(TAG, "### received history response but was timedout and canceled")

        } else {
            onHistory(response.messages)
        }
    }

    /**
     * Compares the frame's topic with the current senderId as text.
     */
    private fun isTargetedToSender(aMessage: IncomingMessage): Boolean {
        return (aMessage.targetTopic == senderId.toString())
    }

    /**
     * The cast throws unless the content is IncomingContent; without an agent name, the
     * "api#chat#operator" branding is used, falling back to PersonType.Operator's name.
     */
    private fun handleOperatorUpdate(content: Content) {

        val typer = with(content as IncomingContent) {
            Typer(PersonType.Operator,
                    if (agentName.isNullOrEmpty()) getBranding("api#chat#operator", PersonType.Operator.name) else agentName!!).apply {
                this@with.agentThumbnailUrl?.let { setImageURL(it) }
            }
        }

        // Notifies only when the operator changes, so repeated messages from the same agent do not
        // announce it again.
        if (lastChatter?.areEquals(typer) != true) {

            lastChatter = typer
            listener?.operatorChanged(typer)
        }
    }

    /**
     * Held under syncLock so it cannot interleave with onHistory; it calls resumeDelayed for
     * start-chat and reports a null text as empty.
     */
    private fun handleReceivedMessage(content: IncomingContent) {
        Log.i(TAG,"Received a message ${content.messageId} from live agent")

        syncLock.withLock {
            Log.d(TAG, "*** handleReceivedMessage: running under locked syncLock !")
            messageManager.resumeDelayed(startChatMsg)

            listener?.messageArrived(content.text
                    ?: "", content.timestamp, "agent")

            updateLastReceivedId(content.messageId)
            handleOperatorUpdate(content)
        }.apply { Log.d(TAG, "*** handleReceivedMessage: syncLock unlocked") }
    }

    /**
     * Cancels the response timer so it cannot trigger a second flush, adds the history entries to
     * the incoming queue, and flushes everything.
     */
    private fun onHistory(messages: ArrayList<IncomingContent>?) {
        Log.v(TAG, "onHistory:  received history response")

        syncLock.withLock {
            Log.d(TAG, "*** onHistory: running under locked syncLock")
            missedFetchTimeout?.let {
                missedFetchTimeout?.cancel()
                missedFetchTimeout = null
            }

            messages?.let {
                Log.d(TAG, "Received ${it.size} agent messages in history")
                messageManager.addAll(it)
            }

            onMissedFetched()
        }.apply { Log.d(TAG, "*** onHistory: syncLock unlocked") }

    }

    /**
     * Only reached when no get-history is pending; it then returns true when no timer exists or
     * the timer has completed, and false while the timer still runs.
     */
    private fun dismissHistoryResponse(): Boolean {
        return (missedFetchTimeout == null && messageManager.get(getHistoryMsg) == null)
                || missedFetchTimeout!!.isCompleted
    }

    /**
     * Reports the queued count only when it is above zero, delivers the queue, then passes
     * FetchDone; both go to whatever callback is set at that moment.
     */
    @Synchronized
    private fun onMissedFetched() {

        if (messageManager.incoming.count > 0) {
            onMissedFetched?.invoke(messageManager.incoming.count)
        }

        processAutoFlowMessages()
        onMissedFetched?.invoke(FetchDone)
    }

    /**
     * Message entries are reported in queue order and the other entries are dispatched by type.
     * Only the last message entry updates lastReceivedId and the operator: for [msg a, finish, msg
     * b], both a and b are reported, and b's id is stored.
     */
    private fun processAutoFlowMessages() {
        var lastIdx = -1
        messageManager.incoming.forEachIndexed { index, msg ->
            if (msg.type == messageMsg) {
                listener?.messageArrived(msg.content.text ?: "", msg.content.timestamp, "agent")
                lastIdx = index
            } else {
                handleRetainedMessage(msg)
            }
        }
        messageManager.incoming.get(lastIdx)?.content?.let {
            updateLastReceivedId(it.messageId)
            handleOperatorUpdate(it)
        }

        messageManager.incoming.clear()
    }

    /**
     * Null ids are ignored; otherwise the id is kept for the next get-history request and also
     * given to the listener.
     */
    private fun updateLastReceivedId(id: String?) {
        id?.let {
            Log.v(TAG, "updateLastReceivedId: sending lastReceivedMessage update $it")
            asyncDetails.lastReceivedId = it
            listener?.lastReceivedIdUpdate(it)
        }
    }

    /**
     * get-history starts the response timer, start-chat chooses between starting and reopening,
     * and finish-chat closes the socket as a user ending. A conversation message is confirmed with
     * the ack's responseTo, or with the message's own id when there is no ack.
     */
    internal fun onMessageAcked(message: Message<*>, ackMessage: IncomingMessage?) {

        when (message.type) {
            getHistoryMsg -> onPendingHistoryResponse()
            startChatMsg -> onStartChatAck(ackMessage)
            finishChatMsg -> disconnect(WS_STATUS_OK, "user")
            conversationMsg -> listener?.messageReceived(message.content.text ?: "",
                    ackMessage?.responseTo ?: message.id,
                    message.content.timestamp, "system")
        }
    }

    /**
     * A start-chat failure makes the chat inactive and closes the socket with canceled status, a
     * finish-chat failure still closes normally, a conversation failure is reported with its
     * content, and a get-history failure flushes whatever is queued.
     */
    internal fun handleFailedMessage(message: Message<*>, ackMessage: Message<*>? = null, error: String?) {
        when (message.type) {
            startChatMsg -> {
                Log.e(TAG, "!!! start-chat message failure: $error. disconnecting stomp connection.")
                state = BoldChatState.ChatInactive
                listener?.error(ErrorCodes.SERVICE_UNAVAILABLE_ERROR, error)
                disconnect(WS_STATUS_CANCELED, "canceled due to start timeout")
            }

            finishChatMsg -> {
                Log.e(TAG, "!!! finish-chat message failure: $error. disconnecting stomp connection.")
                disconnect(WS_STATUS_OK, "finish not acked")
            }

            conversationMsg -> {
                Log.e(TAG, "!!! failed to deliver message ${message.id}")
                listener?.error(ErrorCodes.MESSAGE_ERROR,
                        error, message.content)
            }

            getHistoryMsg -> {
                onMissedFetched()
            }
        }
    }

    /**
     * Only a normal close unsubscribes the sender topic; a canceled close does not, and the client
     * is disconnected either way.
     */
    private fun disconnect(wsStatus: Int, error: String? = null) {
        val topic = senderId.toString()
        if (wsStatus == WS_STATUS_OK) {
            stompClient.unsubscribe(topic, topic)
        }
        stompClient.disconnect(wsStatus, error)
    }

    /**
     * The ack only confirms the request; if no history arrives within ackTimeout milliseconds, the
     * queue is flushed anyway so fetchMissed still completes.
     */
    private fun onPendingHistoryResponse() {

        Log.v(TAG, "Received 'get-history-ack': Setting timeout on 'history' response")
        missedFetchTimeout = GlobalScope.launch {
            delay(asyncDetails.ackTimeout)
            Log.w(TAG, "## history response timedout!")
            onMissedFetched()
        }
    }

    private fun onStartChatAck(ackMessage: IncomingMessage?) {
        Log.v(TAG, "onStartChatAck: start-ack status ${ackMessage?.content?.status ?: "ack null"}")
        // onChatStarted runs in the accepted case; the run block handles what its log calls a
        // closed previous chat by forcing a new sender id and re-entering onConnected, which sends
        // a fresh start-chat.
        ackMessage.isNullOr({ it.content?.status == "closed" }) { onChatStarted() } ?: run {
            Log.d(TAG, "onStartChatAck: can't connect to a previous chat, was closed. state = $state")
            // Keeping Reconnecting makes the eventual onChatStarted report chatReconnected rather
            // than chatStarted.
            if (state != BoldChatState.Reconnecting) {
                state = BoldChatState.Created
            }

            asyncDetails.shouldStartNewChat = true
            onConnected()
        }
    }

    private fun onChatStarted() {
        Log.v(TAG, "onChatStarted: with session state = $state, changing to ${BoldChatState.ChatActive}")

        // Reopens the outgoing queue, which end() pauses.
        messageManager.outgoing.resume()
        // Set before the listener hears of it, so an end() called from there is not overwritten.
        val previous = state
        state = BoldChatState.ChatActive
        when (previous) {
            BoldChatState.Reconnecting -> listener?.chatReconnected()
            else -> listener?.chatStarted()
        }
    }

    /**
     * A disconnection only cancels the history timer and pauses the manager until the next
     * connect. Other errors count as unknown while the socket is up and as unavailable when it is
     * down.
     */
    override fun onError(reason: String, message: String) {
        if (reason == DISCONNECTION_ERROR) {
            missedFetchTimeout?.cancel()
            messageManager.pause()
        } else {
            val (code, uReason) = if (stompClient.isConnected) (ErrorCodes.UNKNOWN_EXCEPTION to null) else (ErrorCodes.SERVICE_UNAVAILABLE_ERROR to UnavailableReason.Error)
            listener?.error(code, message, uReason)
        }
    }

    /**
     * socket was created
     */
    override fun onCreated() {
        Log.d(TAG, "socket was created")
        state = BoldChatState.Created
        listener?.chatCreated()
    }

    private fun clearPreviousData() {
        Log.v(TAG, "clearPreviousData:  state = $state")

        messageManager.incoming.clear()

        lastChatter = null
    }

    /**
     * connection was established to the stomp. send start-chat message
     */
    override fun onConnected() {
        Log.i(TAG, "onConnected: Connection established to the stomp. state = $state")

        messageManager.incoming.resume()

        // An active chat that connects again becomes Reconnecting so the start-chat ack reports a
        // reconnect; a Finished session stops here without subscribing.
        when (state) {
            BoldChatState.ChatActive -> {
                state = BoldChatState.Reconnecting
            }
            BoldChatState.Finished -> {
                /* return if session was finish already */
                return
            }
            else -> {}
        }

        // The old id is kept for fetchMissed. A fresh id, the synced current time in milliseconds,
        // is taken when there is none or a new chat is wanted.
        previousSenderId = senderId
        if (senderId == null || senderId != null && asyncDetails.shouldStartNewChat) {
            senderId = SystemUtil.syncedCurrentTimeMillis()
        }

        val topic = senderId.toString()
        // The topic name is also used as the subscription id.
        stompClient.subscribe(topic, topic)

        messageManager.activate()

        // start-chat bypasses the queue; its ack or failure drives the rest of the flow.
        sendSpecialMsg(startChatMsg, asyncDetails.ackTimeout)
    }

    override fun onReconnected() {

        Log.i(TAG, "onReconnected: continue restarting connection flow. state = $state")
        // A reconnect resumes the same chat, so onConnected keeps the existing sender id.
        asyncDetails.shouldStartNewChat = false
        onConnected()
    }

    private fun sendSpecialMsg(type: MessageType, timeout: Long = asyncDetails.ackTimeout, expectAck: Boolean = true) {
        send(prepareMessage(type, timestamp = SystemUtil.syncedCurrentTimeMillis()), timeout, 1, expectAck)
    }

    private fun send(message: Message<*>, timeout: Long = asyncDetails.ackTimeout, retries: Int = 1, expectAck: Boolean = true) {

        val asyncMessage = AsyncMessage(asyncDetails.appId, message, senderId.toString())
        send(asyncMessage, asyncDetails.outgoingChannel, timeout, retries, expectAck)
    }

    /**
     * The timestamp, as text, becomes the message id that acks refer back to.
     */
    private fun prepareMessage(type: MessageType, text: String? = null, timestamp: Long = SystemUtil.syncedCurrentTimeMillis()): UserMessage {
        val content = UserContent(text,
                timestamp,
                asyncDetails.userInfo)

        return UserMessage(type, timestamp.toString(), content)
    }

    /**
     * Maps the close to a reason the chat ended and always leaves the state Finished.
     */
    override fun onDisconnected(reason: DisconnectReason) {
        Log.i(TAG, "StompClient disconnected due to: ${reason.reason}")

        // It is important to decide before the changing the state.
        val endedReason = when (state) {
            // ChatEnding comes from end(false), so the visitor ended the chat; Finished here means
            // end(true) already ran, so the app ended it.
            BoldChatState.ChatEnding -> EndedReason.Visitor
            BoldChatState.Finished -> EndedReason.App
            else -> reason.endedReason()
        }

        state = BoldChatState.Finished
        listener?.chatEnded(endedReason)
    }

    /**
     * A Reconnecting session, or one whose socket has dropped, reports false.
     */
    fun isActive(): Boolean {
        return (state == BoldChatState.ChatActive && stompClient.isConnected)
    }

    /**
     * User text gets three attempts and is queued even when the chat is not active; the caller's
     * timestamp also becomes the message id.
     */
    fun send(timestamp: Long, message: String) {

        Log.d(TAG, "got message from user. active state = ${isActive()}")

        send(prepareMessage(conversationMsg, message, timestamp), retries = 3)
    }

    /**
     * conversation and get-history messages go through the manager's queue, start-chat and
     * finish-chat bypass it, and any other type is not sent.
     */
    internal fun send(asyncMessage: AsyncMessage<*>, destination: String?, timeout: Long = asyncDetails.ackTimeout, retries: Int = 1, expectAck: Boolean = true) {

        when (asyncMessage.payload.type) {
            conversationMsg, getHistoryMsg -> messageManager.add(MessageJobData(asyncMessage,
                    destination, timeout, retries, expectAck))

            startChatMsg, finishChatMsg -> {
                Log.v(TAG, "sending message ${asyncMessage.messageType} over parallel")
                messageManager.send(MessageJobData(asyncMessage, destination, timeout, retries, expectAck))
            }
        }
    }

    /**
     * Returns the branded string, else the fallback, else the key itself.
     */
    fun getBranding(key: String, fallback: String? = null): String {
        return asyncDetails.brandings[key] ?: (fallback ?: key)
    }

    fun end(forceClose: Boolean) {
        Log.d(TAG, "end($forceClose), state = $state, stompClient.isConnected = ${stompClient.isConnected}")

        // A call after the session is Finished is ignored.
        if (state == BoldChatState.Finished) return

        // A forced close goes straight to Finished; a normal close waits in ChatEnding for the
        // finish-chat ack and the disconnect.
        state = if (forceClose) BoldChatState.Finished
        else BoldChatState.ChatEnding

        messageManager.outgoing.pause()

        if (stompClient.isConnected) {
            // A forced finish uses a zero timeout and expects no ack, so nothing waits on the
            // server.
            sendSpecialMsg(finishChatMsg, if (forceClose) 0 else asyncDetails.ackTimeout, !forceClose)
        } else {
            // With no socket, a normal close is reported directly through onDisconnected, which
            // sees ChatEnding and yields EndedReason.Visitor.
            if (forceClose) state = BoldChatState.Finished else onDisconnected(DisconnectReason(WS_STATUS_OK, DisconnectReason.create(WS_STATUS_OK, "user").reason))
        }
    }

    /**
     * Cancelling the history timer here keeps it from flushing into a released session.
     */
    fun destruct() {
        Log.v(TAG, "destruct:")
        stompClient.release()
        messageManager.clear()
        listener = null
        missedFetchTimeout?.cancel()
    }

    companion object {
        const val TAG = "AsyncSession"
        const val AckWaitTimeout = 6000L
        internal val HeartBeat = StompClient.DefaultHeartBeat
        /**
         * Value passed to the fetch callback after the queue is flushed; it equals a count of
         * zero.
         */
        const val FetchDone = 0

        /**
         * Turns DataManager's callback into a suspend call. On success it copies brandings,
         * endpoint and outgoing channel into the same details object and resumes with it; on error
         * it resumes with an ErrorException carrying code 503 and the error's description or
         * reason.
         */
        internal val defaultAsyncDetailsFetcher: (suspend (AsyncDetails) -> AsyncDetails) =
                { asyncDetails ->
                    suspendCoroutine { cont ->

                        DataManager.getInstance().fetchData(createRequest(asyncDetails), object : OnDataResponse<AsyncConfigResponse> {
                            override fun onResponse(response: Response<AsyncConfigResponse>) {
                                response.error?.let {
                                    onError(it)
                                } ?: response.data?.let {
                                    (asyncDetails.takeIf { _ -> it.status == "success" && it.stompUrl != null } ?:
                                    (it.error ?: "Missing \"Stomp url\" ").let { description ->
                                        onError(NRError(HttpURLConnection.HTTP_UNAVAILABLE.toString(), description))
                                        null
                                    }
                                            )?.let { async ->
                                        Log.d(TAG, "Stomp config received successfully")
                                        async.run {
                                            brandings = it.brandings
                                            // The takeIf above already checked that this is not
                                            // null.
                                            stompEndpoint = it.stompUrl!!
                                            outgoingChannel = it.outgoingTopicId
                                        }
                                        cont.resume(async)
                                    }
                                }
                            }

                            override fun onError(error: NRError) {
                                Log.e(TAG, "Error while receiving stomp config: $error")
                                cont.resumeWithException(ErrorException(NRError(HttpURLConnection.HTTP_UNAVAILABLE.toString(),
                                        error.description ?: error.reason)))
                            }

                            override val type: Type
                                get() = AsyncConfigResponse::class.java
                        })
                    }
                }

        @JvmName("createRequest")
        fun createRequest(asyncDetails: AsyncDetails) : HttpRequest {
                // The key is split into a pair; a null second part reaches EndpointConfig as an
                // empty string.
                val accessKey = AccessKey.parseKey(asyncDetails.apiKey)

            return ApiFactory.createGetAsyncConfigRequest(
                    accessKey.first, asyncDetails.apiKey,
                    EndpointConfig(accessKey.second ?: "", asyncDetails.domainPostfix),
                    asyncDetails.language)
        }

    }
}
