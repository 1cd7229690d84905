/*
 * Event named "message" whose data is the Statement; the message property casts data back, and the
 * String constructor wraps content in a new Statement.
 */
package com.garrilio.core

import com.nanorep.sdkcore.model.Statement
import com.nanorep.sdkcore.utils.Event

class MessageEvent @JvmOverloads constructor(message: Statement, postEvent: (() -> Unit)? = null):
    Event("message", message, postEvent) {

    val message: Statement
        get() = data as Statement

    constructor(content: String) : this(Statement(content))
}
