/*
 * Callbacks a STOMP client reports through: topic messages, errors, connection, disconnection,
 * creation and reconnection.
 */
package com.garrilio.async.core

interface StompClientListener {
    fun onMessage(targetTopic: String?, message: String)
    fun onError(reason: String, message: String)
    fun onConnected()
    fun onDisconnected(reason: DisconnectReason)
    fun onCreated()
    fun onReconnected()
}
