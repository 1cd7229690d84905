/*
 * The four kinds a form field can be declared as: Text, Email, Phone or Select.
 */
package com.garrilio.bold.boldchat.visitor.api

enum class FormFieldType {
    Text,
    Email,
    Phone,
    Select
}
