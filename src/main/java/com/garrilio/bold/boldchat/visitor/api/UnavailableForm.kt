/*
 * Unavailable-chat form parsed from JSON, adding nothing to Form.
 */
package com.garrilio.bold.boldchat.visitor.api

import com.garrilio.bold.boldchat.visitor.api.json.JSONObject

class UnavailableForm(json: JSONObject) : Form(json)
