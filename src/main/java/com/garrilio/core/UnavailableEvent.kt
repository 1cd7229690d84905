/*
 * Unavailable state event that records the reason and whether a form follows, passing an optional
 * reason message as data.
 */
package com.garrilio.core

import com.nanorep.sdkcore.model.StatementScope

class UnavailableEvent(val isFollowedByForm : Boolean, val unavailableReason : String,
                       scope: StatementScope,
                       reasonMsg : Any? = null) : StateEvent(Unavailable, scope, reasonMsg) {
}
