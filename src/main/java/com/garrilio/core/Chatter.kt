package com.garrilio.core

/**
 * Roles are plain lowercase strings, so comparisons are case-sensitive.
 */
const val AgentRole = "agent"
const val UserRole = "user"
const val SystemRole = "system"

/**
 * A person in the chat: a display name, a role and an avatar address.
 */
open class Chatter(var name: String? = null,
                   @ChatRole var role: String = UserRole,
                   var avatar: String? = null)
