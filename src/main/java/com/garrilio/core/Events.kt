/*
 * Names the event kinds as string constants; Error and Action serve as types for the event
 * classes.
 */
package com.garrilio.core

const val Message = "message"
const val Error = "error"
const val State = "state"
const val StatementStatus = "statement_status"
const val Operator = "operator"
const val Data = "data"
const val Upload = "upload"
const val Chat = "chat"
const val UserAction = "user_action"
const val Empty = "empty"
const val Notification = "notification"
const val Action = "actionRequest"
