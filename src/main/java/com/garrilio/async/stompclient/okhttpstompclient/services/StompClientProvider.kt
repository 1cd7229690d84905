/*
 * Declares the STOMP client contract: connection check, disconnect, subscribing and unsubscribing
 * destinations, and sending message bodies or whole frames.
 */
package com.garrilio.async.stompclient.okhttpstompclient.services

import com.garrilio.async.stompclient.okhttpstompclient.model.Frame

interface StompClientProvider {
    fun isConnected(): Boolean
    /**
     * Callers may pass only a status code, since reason defaults to null.
     */
    fun disconnect(statusCode: Int, reason: String? = null)
    fun subscribe(destination: String, id: String? = null)
    fun unSubscribe(destination: String, id: String? = null)
    fun sendMessage(destination: String?, body: String)
    fun sendFrame(frame: Frame)
}
