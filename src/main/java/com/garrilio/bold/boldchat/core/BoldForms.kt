/*
 * Appends a string to the list only when it is non-null and not blank.
 */
package com.garrilio.bold.boldchat.core

internal fun ArrayList<String>.addNotEmpty(str: String?) {
    str?.takeIf { it.isNotBlank() }?.let { this.add(it) }
}
