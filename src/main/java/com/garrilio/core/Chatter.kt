package com.garrilio.core

/**
 * Roles are plain lowercase strings, so comparisons are case-sensitive.
 */
const val AgentRole = "agent"
const val UserRole = "user"
const val SystemRole = "system"
