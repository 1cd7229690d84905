/*
 * Wraps a typed payload with sender and application; id and type come from the payload, and
 * toString yields Gson JSON.
 */
package com.garrilio.async.core

import com.google.gson.Gson

data class AsyncMessage<MT: Message<*>>(val application: String? = null,
                                        val payload: MT,
                          val sender: String = "") {
    val id: String
    get() = payload.id
    val messageType: MessageType
    get() = payload.type

    override fun toString(): String {
        return Gson().toJson(this)
    }
}
