/*
 * Holds the two chat role strings, which Java callers reach through the ChatterKt class.
 */
@file:JvmName("ChatterKt")

package com.garrilio.core

const val AgentRole = "agent"
const val UserRole = "user"
