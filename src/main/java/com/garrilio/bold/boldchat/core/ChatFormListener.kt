/*
 * Declares one callback that receives a form, which may be null, and returns a Boolean.
 */
package com.garrilio.bold.boldchat.core

import com.garrilio.bold.boldchat.visitor.api.Form

interface ChatFormListener {
    fun onFormShow (form: Form?) : Boolean
}
