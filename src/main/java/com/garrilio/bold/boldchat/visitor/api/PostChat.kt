/*
 * Post-chat form parsed from JSON; its tracking identifiers use the Postchat_ prefix.
 */
package com.garrilio.bold.boldchat.visitor.api

import com.garrilio.bold.boldchat.visitor.api.json.JSONObject

class PostChat(account: Account, chat: Chat, json: JSONObject) : Form(json) {

    override val trackPrefix: String
        get() = "Postchat_"
}
