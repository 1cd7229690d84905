/*
 * Pairs a ChatStatement with a UserEvent built from the action, data and postEvent; JvmOverloads
 * gives Java callers constructors that omit the trailing defaults.
 */
package com.garrilio.core

import com.nanorep.sdkcore.model.ChatStatement

class IncomingElementEvent @JvmOverloads constructor(val statement: ChatStatement,
                                                     action: String,
                                                     data: Any? = null,
                                                     postEvent: (() -> Unit)? = null):
    UserEvent(action, data, postEvent) {}
