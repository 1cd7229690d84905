/*
 * Runs a STOMP session over one OkHttp web socket and reports results to subclasses through four
 * abstract callbacks. Construction builds the client and request in setup and opens the socket at
 * once. When OkHttp reports the socket open, the listener marks it connected and connectStomp
 * sends CONNECT with the heart-beat header. Outgoing frames from subscribe, unSubscribe,
 * sendMessage, sendFrame and disconnect all go through transmitFrame, which sends only while ws is
 * set and isWebSocketConnected is true. The caller's calls and OkHttp's listener callbacks share
 * ws and isWebSocketConnected, and each callback ignores any socket other than the current ws.
 */
package com.garrilio.async.stompclient.okhttpstompclient.implementation

import android.util.Log
import com.garrilio.async.core.CONNECTION_ERROR
import com.garrilio.async.core.DISCONNECTION_ERROR
import com.garrilio.async.core.WS_STATUS_ERROR
import com.garrilio.async.core.WS_STATUS_HOST_UNAVAILABLE
import com.garrilio.async.core.WS_STATUS_OK
import com.garrilio.async.stompclient.okhttpstompclient.model.Frame
import com.garrilio.async.stompclient.okhttpstompclient.services.StompClientProvider
import com.garrilio.core.enableTLS
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.ProtocolException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The STOMP client library for android base on sockets.
 * @param destination end point
 * @param heartBeat Pair of incoming and outgoing heart beat rate.
 *
 */
abstract class StompClient(private val destination: String, var heartBeat: Pair<Long, Long> = DefaultHeartBeat) : StompClientProvider {

    companion object {
        const val TAG = "stompClient"
        const val DefaultPingDuration = 20L
        /**
         * Zero on both sides, so by default the CONNECT frame carries heart-beat 0,0, which in
         * STOMP means no heart-beats in either direction.
         */
        val DefaultHeartBeat: Pair<Long, Long> = 0L to 0L
    }

    /**
     * Only setup reads this, and the init block runs setup during construction, so the client
     * pings every 20 seconds. Assigning a new value afterwards does not reach the built client,
     * and zero or less turns pings off.
     */
    var pingDuration: Long = DefaultPingDuration

    private var client: OkHttpClient? = null
    private var ws: WebSocket? = null
    private lateinit var listener: WebSocketListener
    private lateinit var request: Request

    /**
     * Set true only in onOpen and false in closeWebSocket, onFailure or through
     * setWebSocketConnected. ws is assigned as soon as the socket is requested, so both must hold
     * before frames go out.
     */
    private var isWebSocketConnected: Boolean = false

    protected abstract fun onStompError(reason: String, errorMessage: String)
    protected abstract fun onConnection(connected: Boolean)
    protected abstract fun onDisconnection(code: Int, reason: String?)
    protected abstract fun onStompMessage(frame: Frame)

    override fun isConnected(): Boolean = ws != null && isWebSocketConnected

    /**
     * Order matters: connectWebSocket does nothing while client is null, so setup must run first.
     */
    init {
        setup()
        connectWebSocket()
    }

    /**
     * The DISCONNECT frame goes first; with no open socket, transmitFrame already reports an error
     * and a disconnection. onDisconnection follows here only when OkHttp's close returns true,
     * meaning a graceful shutdown was started.
     */
    override fun disconnect(statusCode: Int, reason: String?) {
        Log.d("stomp", "disconnect:")
        transmitFrame(Frame().setDisconnection())
        if (closeWebSocket(statusCode, reason)) {
            onDisconnection(statusCode, reason)
        }
    }

    /**
     * The flag drops before closing, so transmitFrame and onMessage stop at once. The result is
     * OkHttp's close result, or false when ws is null. Callers raise onDisconnection only on true,
     * so a second close of the same socket, as in onClosing after disconnect, reports nothing
     * more.
     */
    protected fun closeWebSocket(statusCode: Int, reason: String? = null): Boolean {
        Log.d("stomp", "closeWebSocket: code:$statusCode reason:$reason")
        setWebSocketConnected(false)
        client = client?.newBuilder()?.build()
        return ws?.close(statusCode, reason) ?: false
    }

    /**
     * Without an id, both subscribe and unSubscribe use sub-0, so an unsubscribe without an id
     * matches a subscribe without one.
     */
    override fun subscribe(destination: String, id: String?) {
        val frame = Frame()
        transmitFrame(frame.setSubscribe(destination, id ?: "sub-0"))
    }

    override fun unSubscribe(destination: String, id: String?) {
        val frame = Frame()
        transmitFrame(frame.setUnsubscribe(destination, id ?: "sub-0"))
    }

    override fun sendMessage(destination: String?, body: String) {
        transmitFrame(Frame().setSend(destination, content = body))
    }

    override fun sendFrame(frame: Frame) {
        transmitFrame(frame)
    }

    /**
     * Frames are never queued: without an open socket, or when send throws or refuses the frame,
     * the caller gets an error plus a 1002 disconnection.
     */
    private fun transmitFrame(frame: Frame) {

        if (ws != null && isWebSocketConnected) {
            Log.d(TAG, "transmitting frame [${frame.command}]\n$frame")
            try {
                // send refuses a frame with false when the socket is closing, failed or full
                check(ws!!.send(frame.toString())) { "socket refused the frame" }
            } catch (ex: Exception) {
                Log.e(TAG, "failed on socket connection")
                onStompError(DISCONNECTION_ERROR, ex.toString())
                onDisconnection(WS_STATUS_ERROR, "error: ${ex.javaClass.simpleName}")
            }
        } else {
            Log.e(TAG, "No connected socket is available, passing error and disconnection.")
            onStompError(DISCONNECTION_ERROR, "Device not connected to the server")
            onDisconnection(WS_STATUS_ERROR, "error: web socket not connected")
        }
    }

    /**
     * With an open socket, this sends CONNECT where heartBeat 10000 to 5000 becomes
     * heart-beat:10000,5000. Otherwise it opens a fresh socket, and that socket's onOpen calls
     * back here.
     */
    protected open fun connectStomp() {
        Log.d("stomp", "connectStomp: isWebSocketConnected:${isWebSocketConnected}")
        ws?.let { socket ->
            if (isWebSocketConnected) {
                val frame = Frame()
                    .setConnection(destination)
                frame.append("heart-beat", "${heartBeat.first},${heartBeat.second}")
                socket.send(frame.toString())
                return
            }
        }

        val msg = if (ws == null) "WebSocket was not initialized" else "WebSocket is not connected"
        Log.e(TAG, "!!! $msg, Trying to reconnect...")
        connectWebSocket()
    }

    private fun setup() {

        val builder = OkHttpClient.Builder().retryOnConnectionFailure(true)

        builder.followSslRedirects(true)
        builder.followRedirects(true)

        builder.enableTLS()
        if (pingDuration > 0)
            builder.pingInterval(pingDuration, TimeUnit.SECONDS)

        // Cookies are accepted only from the server that set them and are held in this client's
        // own CookieManager.
        val manager = CookieManager()
        manager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)

        builder.cookieJar(JavaNetCookieJar(manager))
        client = builder.build()

        // destination serves as both the URL and the Origin header.
        request = Request.Builder().url(destination)
                .addHeader("User-Agent", "android client")
                .addHeader("Connection", "Upgrade")
                .addHeader("Origin", destination)
                .addHeader("Upgrade", "websocket")
                .build()

        listener = object : WebSocketListener() {

            // The flag must be set before connectStomp, which would otherwise see an unconnected
            // socket and reconnect. onConnection(true) fires once CONNECT is sent, not when the
            // server replies.
            override fun onOpen(webSocket: WebSocket?, response: Response?) {
                if (webSocket !== ws) return
                Log.d("stomp", "onOpen: isconnected ${isConnected()}")
                setWebSocketConnected(true)
                connectStomp()
                onConnection(true)
            }

            override fun onMessage(webSocket: WebSocket?, message: String?) {
                // Frames still coming on a replaced socket are dropped too.
                if (!isWebSocketConnected || webSocket !== ws) return

                // Blank messages, such as the newline-only heart-beats that STOMP allows, are
                // skipped, and every other message is parsed into a fresh Frame.
                message.takeIf { !it.isNullOrBlank() }?.run {
                    val respFrame = Frame()
                    respFrame.parseFrame(this)
                    onStompMessage(respFrame)
                }
            }

            override fun onClosing(webSocket: WebSocket?, code: Int, reason: String?) {

                Log.d("stomp", "onClosing: Socket can no longer receive messages, closing, code:$code reason:$reason")

                // The peer's close is answered with code 1000, while listeners get the peer's code
                // and reason. A replaced socket's close concerns neither.
                if (webSocket === ws && closeWebSocket(WS_STATUS_OK, null)) {
                    onDisconnection(code, reason)
                }
            }

            override fun onClosed(webSocket: WebSocket?, code: Int, reason: String?) {
                Log.d("stomp", "onClosed: both sides were closed, code:$code reason:$reason")
                // ws is cleared only once both sides have closed, unless it already holds a newer socket.
                if (webSocket === ws) ws = null
            }

            override fun onFailure(webSocket: WebSocket?, ex: Throwable?, response: Response?) {
                if (webSocket !== ws) return
                ex?.printStackTrace()
                val error = "error: web socket failure: ${ex?.javaClass?.simpleName?: "reason unknown"}"
                // An UnknownHostException or ProtocolException maps to WS_STATUS_HOST_UNAVAILABLE
                // with CONNECTION_ERROR. Anything else, including a null ex, maps to
                // WS_STATUS_ERROR with DISCONNECTION_ERROR.
                val (errorCode, reason) = when (ex) {
                    is UnknownHostException, is ProtocolException -> WS_STATUS_HOST_UNAVAILABLE to CONNECTION_ERROR
                    else -> WS_STATUS_ERROR to DISCONNECTION_ERROR
                }
                onStompError(reason, error)
                onDisconnection(errorCode, error)
                // Cleared after the callbacks, which tell a lost connection from a failed connect
                // by it; a reconnect may already have put a newer socket in ws.
                if (webSocket === ws) setWebSocketConnected(false)
            }
        }
    }

    /**
     * Does nothing while client is null. newWebSocket returns at once, and the outcome arrives
     * later at listener through onOpen or onFailure for the new socket.
     */
    fun connectWebSocket() {
        Log.d("stomp", "connectWebSocket: creating new socket")
        client?.let {
            // The socket being replaced is closed, so it no longer delivers frames.
            ws?.close(WS_STATUS_OK, null)
            ws = it.newWebSocket(request, listener)
        }
    }

    /**
     * Protected so subclasses can change the flag that gates transmitFrame, onMessage,
     * connectStomp and isConnected.
     */
    protected fun setWebSocketConnected(connected: Boolean) {
        Log.d("stomp", "setWebSocketConnected: $connected")
        isWebSocketConnected = connected
    }
}
