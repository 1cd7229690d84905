package com.garrilio.bold.boldchat.visitor.api.json

/** Android's org.json types, under the names the forms use. */
typealias JSONObject = org.json.JSONObject
typealias JSONArray = org.json.JSONArray
