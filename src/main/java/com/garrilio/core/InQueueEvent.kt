/*
 * Carries an InQueue state event with the queue position, whether cancelling is offered, and
 * optional branded texts for both.
 */
package com.garrilio.core

import com.nanorep.sdkcore.model.StatementScope

class InQueueEvent(var position: Int,
                   var enableCancel: Boolean,
                   scope: StatementScope) : StateEvent(InQueue, scope = scope) {
    var positionBranded: String? = null
    var cancelWaitBranded: String? = null
}
