package com.garrilio

import com.garrilio.bold.boldchat.visitor.api.PersonType
import com.garrilio.core.AgentRole
import com.garrilio.core.Chatter
import com.garrilio.core.UserRole

/**
 * A chatter of a [PersonType] whose typing state the chat reports.
 */
class Typer(val personType: PersonType, name: String? = null) :
    Chatter(name, if (personType == PersonType.Operator) AgentRole else UserRole) {

    var personID: Long = 0
    var isTyping: Boolean = false

    fun setImageURL(url: String) {
        avatar = url
    }
}
