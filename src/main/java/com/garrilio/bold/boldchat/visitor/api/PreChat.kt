/*
 * Pre-chat form parsed from JSON, constructible only inside the module, using the Prechat_
 * tracking prefix.
 */
package com.garrilio.bold.boldchat.visitor.api

import com.garrilio.bold.boldchat.visitor.api.json.JSONObject

class PreChat internal constructor(json: JSONObject) : Form(json) {

    override val trackPrefix: String
        get() = "Prechat_"

}
