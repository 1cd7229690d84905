/*
 * Received chat content that may carry nested messages, an agent name and thumbnail, and a
 * start-ack status limited to the three listed strings.
 */
package com.garrilio.async.core

import androidx.annotation.StringDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

class IncomingContent(text: String? = null,
                      timestamp: Long = System.currentTimeMillis()) : Content(text, timestamp) {
    var messages: ArrayList<IncomingContent>? = null
    var agentName: String? = null
    var agentThumbnailUrl: String? = null
    @StartAckStatus
    var status: String = Unknown
    override fun toString(): String {
        return "${super.toString()},[messageId:$messageId],[agentName:$agentName]," +
                "[agentThumbnailUrl:$agentThumbnailUrl], [messages:"+
                "${messages?.joinToString()}]"
    }

    /**
     * Equality rests on messageId alone, so two items with the same id but different text are
     * equal, and two null ids are equal too.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is IncomingContent) {
            return false
        }
        return messageId == other.messageId
    }

    companion object {
        const val ChatOpen = "chatwithagent"
        const val ChatClosed = "closed"
        const val Unknown = "unknown"

        /**
         * SOURCE retention keeps the annotation out of compiled classes, so the StringDef limit is
         * checked only by lint at build time.
         */
        @Retention(AnnotationRetention.SOURCE)
        @StringDef(ChatOpen, ChatClosed, Unknown)
        annotation class StartAckStatus
    }
}
