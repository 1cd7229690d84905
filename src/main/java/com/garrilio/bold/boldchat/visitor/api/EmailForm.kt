package com.garrilio.bold.boldchat.visitor.api

/**
 * Email form is the instance which represents the form used to send a chat transcript into an email.
 */
class EmailForm : Form {
    /**
     * With null fields the form stays empty, and updateField then stores nothing.
     */
    constructor(formFields: MutableMap<String, FormField>? = null): super(formFields)
}
