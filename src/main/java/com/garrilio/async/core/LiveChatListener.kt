/*
 * Callback interface for live chat events; every method has an empty default body, so implementers
 * override only the events they need.
 */
package com.garrilio.async.core

import com.garrilio.core.Chatter

interface LiveChatListener {
    fun chatCreated() {}
    fun chatStarted() {}
    fun messageArrived(message: String, timestamp: Long, sender: String) {}
    fun messageReceived(message: String, messageId: String, timestamp: Long, sender: String) {}
    fun operatorChanged(chatter: Chatter) {}
    fun error(code: Int = 0, message: String? = null, data: Any? = null) {}
}
