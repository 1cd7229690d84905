/*
 * Splits an access key on colons into a numeric account id and an optional server-set suffix
 * during construction.
 */
package com.garrilio.bold.boldchat.visitor.api

class AccessKey protected constructor(val key: String) {
    val accountId: Long
    val serverSet: String?

    init {

        val pair = parseKey(key)
        accountId = pair.first
        serverSet = pair.second
    }

    companion object {

        fun parseKey(key: String): Pair<Long, String?> {
            val parts = key.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val accountId = parts[0].toLong()
            var serverSet: String? = null
            // For example, "12:a:b:eu" gives accountId 12 and serverSet "-eu". "12:a:b:" loses its
            // trailing empty part, leaving three parts and a null serverSet. A non-numeric first
            // part makes toLong throw.
            if (parts.size >= 4) {
                serverSet = "-" + parts[3]
            }
            return accountId to serverSet
        }
    }
}
