/*
 * Holds per-session settings for an async chat: credentials, user info and tunables, with the
 * endpoint, outgoing channel and brandings refreshed from a config reply through update.
 */
package com.garrilio.async.core

import com.garrilio.async.AsyncSession

class AsyncDetails(
        var apiKey: String,
        var appId: String,
        var userInfo: UserInfo) {

    var domainPostfix: String = ""
    var senderId: Long? = null
    var shouldStartNewChat: Boolean = true
    var lastReceivedId: String? = null
    var stompEndpoint: String = ""
    var language: String? = null
    var enableHeartBeat: Boolean = false
    var outgoingChannel: String? = null
    var brandings: Map<String, String> = mapOf()
    var ackTimeout: Long = AsyncSession.AckWaitTimeout

    constructor(apiKey: String, appId: String, userId: String) :
            this(apiKey, appId, UserInfo(userId))

    /**
     * Overwrites all three fields on each call; a missing StompUrl becomes an empty endpoint
     * rather than null, while a missing topic id sets outgoingChannel to null.
     */
    fun update(config: AsyncConfigResponse) {
        this.stompEndpoint = config.stompUrl ?: ""
        this.outgoingChannel = config.outgoingTopicId
        this.brandings = config.brandings
    }

    override fun toString(): String {
        return "AsyncDetails: [senderId:$senderId], [userId:${userInfo.userId}]"
    }

    companion object {
        const val DomainPostfix = "domainPostfix"
        const val DomainEnvironment = "domainEnvironment"
    }
}
