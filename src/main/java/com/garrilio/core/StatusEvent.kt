/*
 * Event named "statement_status" that carries a timestamp and an integer status, with the affected
 * ChatStatement read from data through getAs.
 */
package com.garrilio.core

import com.nanorep.sdkcore.model.ChatStatement
import com.nanorep.sdkcore.utils.Event
import com.nanorep.sdkcore.utils.getAs

class StatusEvent(val timestamp: Long,
                  val status: Int,
                  data: Any? = null): Event("statement_status", data) {

    val statement: ChatStatement? get() = data.getAs<ChatStatement>()
}
