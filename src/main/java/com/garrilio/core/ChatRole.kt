/*
 * Marks String parameters or values that lint should restrict to the two role constants below.
 */
package com.garrilio.core

import androidx.annotation.StringDef

@StringDef(AgentRole, UserRole)
annotation class ChatRole
