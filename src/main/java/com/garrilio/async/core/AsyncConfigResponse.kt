/*
 * Gson-mapped config reply whose endpoint, topic and brandings AsyncDetails.update copies.
 */
package com.garrilio.async.core

import com.google.gson.annotations.SerializedName

class AsyncConfigResponse {
    @SerializedName("Status")
    lateinit var status: String
    @SerializedName("Message")
    var error: String? = null
    @SerializedName("StompUrl")
    var stompUrl: String? = null
    @SerializedName("OutgoingTopicId")
    var outgoingTopicId: String? = null
    @SerializedName("Brandings")
    var brandings: Map<String, String> = mapOf()
}
