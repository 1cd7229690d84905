/*
 * Adapts a STOMP client built on StompClient to IStompClient, turning its socket and frame
 * callbacks into StompClientListener events. connect creates an anonymous StompClient subclass
 * whose callbacks feed parseFrame, the connect-timeout watch and the reconnect logic. State shared
 * between them is attemptReconnect, which marks a reconnect in progress, and connectJob, which
 * holds the timeout watch. connect has to run first: until then stompClient is null and every
 * forwarded call is skipped.
 */
package com.garrilio.async.stompclient.okhttpstompclient

import android.util.Log
import com.garrilio.async.core.DisconnectReason
import com.garrilio.async.core.IStompClient
import com.garrilio.async.core.StompClientListener
import com.garrilio.async.core.WS_STATUS_ERROR
import com.garrilio.async.core.WS_STATUS_OK
import com.garrilio.async.stompclient.okhttpstompclient.implementation.StompClient
import com.garrilio.async.stompclient.okhttpstompclient.model.Frame
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class OkStompClient : IStompClient {

    private val destinationPrefix: String = "/queue/"
    /**
     * Most listener calls are launched here on IO threads instead of running on the callback's
     * thread. release cancels its children but leaves the scope itself usable.
     */
    internal val crScope: CoroutineScope = CoroutineScope(Dispatchers.IO + Job())
    /**
     * True from the first launched reconnect until onReconnected handles a CONNECTED frame. It is
     * also the lock that reconnect and onConnection synchronize on.
     */
    internal val attemptReconnect: AtomicBoolean = AtomicBoolean(false)


    private var stompClient: StompClient? = null
    override var listener: StompClientListener? = null
    override var enableAutoReconnection: Boolean = true

    override val isConnected: Boolean
        get() = stompClient?.isConnected() ?: false

    /**
     * The timeout watch started by connectStomp. A CONNECTED frame cancels it, and so does the
     * next connectStomp.
     */
    internal var connectJob: Job? = null

    /**
     * Returns this so it can be chained, e.g. OkStompClient().withAutoReconnection(false).
     */
    fun withAutoReconnection(enable: Boolean) = apply { this.enableAutoReconnection = enable }

    override fun release() {
        // The listener is cleared first so callbacks raised by the disconnect below reach no one.
        listener = null
        stompClient?.disconnect(WS_STATUS_OK, "user")
        crScope.coroutineContext.cancelChildren()
    }

    override fun connect(destination: String, timeout: Long, heartBeat: Pair<Long, Long>?) {

        Log.d("stompClient", "Connecting to stomp server on: $destination")
        // Each call replaces the client object. Its overrides read listener and
        // enableAutoReconnection from this class, and timeout from this call.
        stompClient = object : StompClient(destination, heartBeat ?: StompClient.DefaultHeartBeat) {

            override fun onStompError(reason: String, errorMessage: String) {
                Log.e("stompClient", "onStompError : isConnected: ${isConnected()}, attemptReconnect:${attemptReconnect.get()}, error: $reason: $errorMessage")
                crScope.launch {
                    listener?.onError(reason, errorMessage)
                }
                if (enableAutoReconnection) {
                    reconnect()
                }
            }

            // Only a client that is connected or already retrying reconnects. The flag is set
            // inside the launched coroutine. The first attempt (previous value false) waits 0 ms.
            // Later attempts wait timeout ms, e.g. 5000 ms before each retry when timeout is 5000.
            private fun reconnect() {
                synchronized(attemptReconnect) {
                    if (isConnected() || attemptReconnect.get()) {
                        crScope.launch {
                            val timeoutMs = if (attemptReconnect.getAndSet(true)) {
                                timeout
                            } else {
                                0L
                            }
                            delay(timeoutMs)
                            connectWebSocket()
                        }
                    }
                }
            }

            override fun onConnection(connected: Boolean) {
                Log.d("stompClient", "web socket connection established : connected: $connected, attemptReconnect: ${attemptReconnect.get()}")
                // Only a successful connection with a listener set is handled. onCreated fires for
                // a first connection but not after a reconnect.
                listener?.let {
                    if (connected) {
                        synchronized(attemptReconnect) {
                            if (attemptReconnect.get()) {
                                Log.d("stompClient", "onConnection : socket was reconnected ")
                            } else {
                                Log.d("stompClient", "onConnection : socket was connected ")
                                crScope.launch {
                                    it.onCreated()
                                }
                            }
                        }
                    }
                }
            }

            override fun onDisconnection(code: Int, reason: String?) {
                Log.d("stompClient", "onDisconnected : [$code], \"$reason\"")
                if (!isInternalDisconnection(code, reason)) {
                    Log.d("stompClient", "onDisconnected : passing disconnected to listener, code: $code, reason: $reason")
                    crScope.launch {
                        listener?.onDisconnected(DisconnectReason.create(code, reason))
                    }
                }
            }

            // Order matters: with auto-reconnection off everything goes to the listener; while a
            // reconnect is pending, drops are hidden; any close of a socket no longer connected (a
            // failure before connecting, the server's close) or a normal close (1000) is reported,
            // as no reconnect follows it; anything else follows an error that started a reconnect.
            private fun isInternalDisconnection(code: Int, reason: String?): Boolean =
                when {
                    !enableAutoReconnection -> false
                    attemptReconnect.get() -> true
                    !isConnected() -> false
                    code == WS_STATUS_OK -> false
                    else -> {
                        Log.e("stompClient", "isInternalDisconnection: Unknown behavior, treat as internal, code: $code, reason: $reason")
                        true
                    }
                }

            override fun onStompMessage(frame: Frame) {
                Log.d("stompClient", "onStompMessage : $frame")
                parseFrame(frame)
            }

            // Sends the STOMP connect in a job that then waits timeout ms. If no CONNECTED frame
            // cancels it first, the wait ends in onStompError, which may start a reconnect, and in
            // a WS_STATUS_ERROR disconnection. A timeout of 0 or less skips the watch.
            override fun connectStomp() {
                connectJob?.cancel()
                connectJob = crScope.launch {
                    super.connectStomp()
                    if (timeout > 0) {
                        delay(timeout)
                        Log.e("stompClient", "!!! timeout: CONNECTED frame was not received in ${timeout}s")
                        onStompError("Connect timeout", "error: timeout, failed to connect to stomp server")
                        onDisconnection(WS_STATUS_ERROR, "error: timeout, failed to connect to stomp server")
                    }
                }
            }
        }
    }

    internal fun parseFrame(frame: Frame) {
        when (frame.command) {
            "CONNECTED" -> {
                // Stops the timeout watch so a late expiry cannot report a connected client as
                // failed.
                connectJob?.cancel()
                onStompConnected()
            }
            "ERROR" -> crScope.launch {
                // The error text falls back from a non-empty body, to the message header, to the
                // raw headers, and finally to an empty string.
                listener?.onError("Unknown", frame.body.takeIf { it.isNotEmpty() } ?: frame.getHeader("message") ?: frame.headers ?: "")
            }
            "MESSAGE" -> try {
                // Unlike the other events, this runs directly on the thread that delivered the
                // frame, and listener exceptions are caught and printed. The queue prefix is
                // stripped from the header value, e.g. "/queue/orders" gives "orders".
                listener?.onMessage(
                    frame.findFirstHeader("subscription", "destination")?.replace(destinationPrefix, ""),
                    frame.body
                )
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            else -> {
            }
        }
    }

    private fun onStompConnected() {
        // with returns its receiver, so otherwise tests the same value. True calls onReconnected,
        // and false notifies onConnected.
        attemptReconnect.get() with ::onReconnected otherwise {
            crScope.launch {
                listener?.onConnected()
            }
        }
    }

    /**
     * Runs block only when the receiver is true and passes the receiver on for chaining.
     */
    infix fun Boolean.with(block: () -> Unit): Boolean {
        if (this) {
            block()
        }
        return this
    }

    infix fun Boolean.otherwise(block: () -> Unit): Boolean {
        if (!this) {
            block()
        }
        return this
    }

    private fun onReconnected() {
        // Clearing the flag before notifying means the next error counts as a fresh failure and
        // reconnects without delay.
        attemptReconnect.set(false)
        crScope.launch {
            listener?.onReconnected()
        }
    }

    override fun disconnect(statusCode: Int, reason: String?) {
        stompClient?.disconnect(statusCode, reason)
    }

    override fun subscribe(topic: String, id: String) {
        // The queue path serves as both destination and subscription id, e.g. topic "orders" gives
        // "/queue/orders" for each.
        stompClient?.subscribe(destinationPrefix + topic, destinationPrefix + topic)
    }

    override fun unsubscribe(topic: String, id: String) {
        stompClient?.unSubscribe(destinationPrefix + topic, destinationPrefix + topic)
    }

    override fun send(topic: String?, message: String, messageId: String?) {
        // Without a messageId the plain send is used. Otherwise a SEND frame carries a message-id
        // header.
        if (messageId == null) {
            stompClient?.sendMessage(topic, message)
        } else {
            stompClient?.sendFrame(
                Frame().setSend(topic, message)
                    .append("message-id", messageId)
            )
        }
    }
}
