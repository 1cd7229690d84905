/*
 * Exposes account identifiers as string properties backed by one mutable map.
 */
package com.garrilio.core

class AccountDetails(val map: MutableMap<String, Any>) {

    var chatId: String by map

    /**
     * Seeds all five keys, since reading an absent delegated key throws.
     */
    constructor(): this(mutableMapOf("clientId" to "",
            "chatId" to "", "accountId" to "", "serverSet" to "", "visitorId" to ""))

    var accountId: String by map

    var clientId: String by map

    var visitorId: String by map

    var serverSet: String by map
}
