package com.garrilio.bold.boldchat.visitor.api

import java.util.Date

/**
 * A chat message as the service keeps it.
 */
class Message(val messageID: Long,
              val personType: PersonType,
              val name: String,
              val text: String,
              val created: Date)
