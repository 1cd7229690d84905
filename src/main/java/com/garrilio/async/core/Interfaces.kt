/*
 * Treats two chatters as equal when their name, role and avatar all match.
 */
package com.garrilio.async.core

import com.garrilio.core.Chatter

internal fun Chatter.areEquals(other: Chatter): Boolean = this.name == other.name && this.role == other.role && this.avatar == other.avatar
