package com.garrilio.async.core

import com.garrilio.bold.boldchat.visitor.api.EndedReason

/**
 *  Interface to be notified of what events are happening on current async connection.
 */
interface AsyncListener: LiveChatListener {
    /**
     * Called when messages between agent and user are ended.
     * @param endedReason details why chat between agent and user is ended.
     */
    fun chatEnded(endedReason: EndedReason) { }
    /**
     * Called when messages between agent and user are re-connected.
     */
    fun chatReconnected() { }
    /**
     * Called when missed messages are fetched.
     * @param status status of the fetch.
     */
    fun onMissedFetched(status: Int) { }
    /**
     * Called when last received id is updated.
     * @param id last received id.
     */
    fun lastReceivedIdUpdate(id: String) { }
}
