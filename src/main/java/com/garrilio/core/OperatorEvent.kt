/*
 * Operator event that holds an action string, such as the OperatorTyping or OperatorChanged
 * constants, an optional scope, and data that the operator property casts to Typer.
 */
package com.garrilio.core

import com.garrilio.Typer
import com.nanorep.sdkcore.model.StatementScope
import com.nanorep.sdkcore.utils.Event

class OperatorEvent(val action: String,
                    val scope: StatementScope? = null,
                    data: Any? = null): Event("operator", data) {

    val operator: Typer?
        get() = data as Typer?

    companion object {
        const val OperatorTyping = "operator_typing"
        const val OperatorChanged = "operator_changed"
    }
}
