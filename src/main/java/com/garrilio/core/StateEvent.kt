/*
 * Base "state" event that names a chat lifecycle state by one of the companion's string constants.
 * Its statement scope defaults to UnknownScope and may be reassigned later. InQueueEvent and
 * UnavailableEvent extend it with fields for their own states.
 */
package com.garrilio.core

import com.nanorep.sdkcore.model.StatementScope
import com.nanorep.sdkcore.utils.Event

open class StateEvent @JvmOverloads constructor(val state: String,
                                                var scope: StatementScope = StatementScope.UnknownScope,
                                                data: Any? = null,
                                                postEvent: (() -> Unit)? = null) : Event("state", data, postEvent) {

    /**
     * Lets callers pass data without giving a scope; the scope becomes UnknownScope.
     */
    constructor(state: String, data: Any? = null) : this(state, StatementScope.UnknownScope, data)

    /**
     * States are compared as plain strings, and Unavailable is capitalised unlike the rest, so any
     * match must use the constant rather than a literal.
     */
    companion object {
        const val Idle = "idle"
        const val Preparing = "preparing"

        const val Created = "created"
        const val Started = "started"
        const val Reconnected = "reconnected"

        const val Accepted = "accepted"
        const val Unavailable = "Unavailable"

        const val Canceled = "canceled"

        const val Ending = "ending"
        const val Ended = "ended"
        const val InQueue = "in_queue"
        const val Pending = "pending_acceptance"

        const val NetworkConnection = "network_connection"

        const val Paused = "paused"
        const val Resumed = "resumed"

        const val ChatWindowLoaded = "chat_window_loaded"
        const val ChatWindowDetached = "chat_window_detached"
    }
}
