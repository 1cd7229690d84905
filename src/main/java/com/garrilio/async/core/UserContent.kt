/*
 * Content sent by the user, carrying optional user details and the id of the last message
 * received.
 */
package com.garrilio.async.core

import com.google.gson.annotations.SerializedName

class UserContent(text: String? = null, timestamp: Long = System.currentTimeMillis(), var userInfo: UserInfo? = null): Content(text, timestamp) {
    /**
     * Serialized under the JSON key lastReceivedMessageId.
     */
    @SerializedName("lastReceivedMessageId")
    var lastReceivedId : String? = null

    override fun toString(): String {
        return "${super.toString()}, [userInfo:$userInfo], [lastReceivedId:$lastReceivedId]"
    }
}
