/*
 * Maps a WebSocket close status and reason text to a named disconnect category, and that category
 * to a chat EndedReason.
 */
package com.garrilio.async.core

import com.garrilio.bold.boldchat.visitor.api.EndedReason

class DisconnectReason(val statusCode: Int,
                       val reason: String,
                       val message: String? = null) {
    companion object {
        private const val UserDisconnected = "UserDisconnected" //1000 user
        private const val EndpointDisconnected = "EndpointDisconnected" //1000 other reasons
        private const val Error = "Error" //1002,11001
        private const val Unknown = "Unknown"
        /**
         * The raw reason text is kept as message; only the OK status branches on it, so OK with
         * "user" gives UserDisconnected and OK with any other text gives EndpointDisconnected.
         */
        fun create(statusCode: Int, reason: String?): DisconnectReason {
            val disconnectReason = when(statusCode) {
                WS_STATUS_OK -> if(reason == "user") UserDisconnected else EndpointDisconnected
                WS_STATUS_ERROR, WS_STATUS_HOST_UNAVAILABLE -> Error
                else -> Unknown
            }
            return DisconnectReason(statusCode, disconnectReason, reason)
        }
    }
    /**
     * Matches the category names that create stores, so a reason built directly with other text
     * ends as Unknown.
     */
    fun endedReason(): EndedReason = when(reason) {
        Error -> EndedReason.Disconnected
        UserDisconnected -> EndedReason.Visitor
        EndpointDisconnected -> EndedReason.Operator
        else -> EndedReason.Unknown
    }
}
