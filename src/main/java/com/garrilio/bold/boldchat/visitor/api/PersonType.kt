/*
 * Tells which side sent a Message: Visitor or Operator, the type of its personType field.
 */
package com.garrilio.bold.boldchat.visitor.api

enum class PersonType {
    Visitor,
    Operator
}
