package com.garrilio.async.core

/**
 * The STOMP connection an AsyncSession talks through; it reports to its listener.
 */
interface IStompClient {
    var listener: StompClientListener?
    var enableAutoReconnection: Boolean
    val isConnected: Boolean

    /**
     * timeout is in milliseconds; heartBeat is the incoming and outgoing rate.
     */
    fun connect(destination: String, timeout: Long, heartBeat: Pair<Long, Long>?)
    fun disconnect(statusCode: Int, reason: String?)
    fun subscribe(topic: String, id: String)
    fun unsubscribe(topic: String, id: String)
    fun send(topic: String?, message: String, messageId: String?)
    fun release()
}
