package com.garrilio.bold.boldchat.visitor.api

import com.garrilio.bold.boldchat.visitor.api.json.JSONObject

/**
 * Form objects represents the various forms provided for the chat functionality, like chat form which are used at the beginning of a chat.
 *
 * Contains a list of [FormFields][FormField] each with its own properties.
 */
open class Form(var formFieldsByKey: MutableMap<String, FormField>? = null) {

    /**
     * Get the list of all form fields.
     * @return The list of all form fields
     */
    val formFields: List<FormField>
        get() = formFieldsByKey?.values?.toMutableList() ?: mutableListOf()

    open val trackPrefix: String? get() = null

    fun getFormField(key: String?): FormField? {
        return formFieldsByKey?.get(key)
    }

    /**
     * For the SDK use.
     *
     *
     * Update the data of form field according to [FormField.key] which is equal to the key of the parameter's formField
     * @param formField The form field to update from
     */
    fun updateField(formField: FormField) {
        // Does nothing while the form has no field map. Otherwise it replaces any field with the
        // same key.
        formFieldsByKey?.put(formField.key, formField)
    }

    /**
     * Builds fields in array order, and a later field with the same key replaces the earlier one.
     * Without a "Fields" array the map stays null.
     */
    protected constructor(formJson: JSONObject) : this() {
        val formJsonArray = formJson.optJSONArray("Fields")
        formJsonArray?.let {
            formFieldsByKey = LinkedHashMap()
            for (i in 0 until formJsonArray.length()) {
                FormField(formJsonArray.optJSONObject(i)).apply {
                    formFieldsByKey?.put(key, this)
                }
            }
        }
    }
}
