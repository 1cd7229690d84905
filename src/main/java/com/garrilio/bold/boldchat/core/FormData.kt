/*
 * Base class for chat forms. It takes the form's fields, collects branding keys for their labels,
 * options and per-type error messages, and resolves those keys into strings. getString looks
 * strings up by key and falls back to the key itself. strings stays empty until a subclass calls
 * fetchFields, so getString and logFormBrandings give keys only until then.
 */
package com.garrilio.bold.boldchat.core

import android.content.Context
import android.util.Log

import com.garrilio.bold.boldchat.visitor.api.Form
import com.garrilio.bold.boldchat.visitor.api.FormField
import com.garrilio.bold.boldchat.visitor.api.FormFieldType

abstract class FormData(val chatForm: Form?, private val brandingMap: Map<String, String>,
                        val context: Context? = null) {

    abstract val formType: String
    var fields: List<FormField>? = null
    open val introMessage: String
        get() = ""
    open val submitButton: String
        get() = ""
    var strings: Map<String, String> = mapOf()
    /**
     * Keys in field order; duplicates are kept here, while strings holds one entry per key.
     */
    protected var brandingKeys = arrayListOf<String>()

    /**
     * The keys of the form's own strings; fields add their label, option and error keys.
     */
    open val keys: MutableSet<String>
        get() = brandingKeys.toMutableSet()

    init {
        fields = chatForm?.formFields
    }

    /**
     * Calling this again appends the same keys again and rebuilds strings from scratch.
     */
    protected fun fetchFields(){
        fields?.let { fields ->
            fields.forEach { field ->
                brandingKeys.addNotEmpty(field.labelBrandingKey)
                field.options?.forEach { option ->
                    brandingKeys.addNotEmpty(option.nameBrandingKey)
                }
                // Overwrites any errorBrandingKey the field already had: a Phone field gets the
                // phone key, an Email field the email key, and every other type the generic input
                // key.
                field.errorBrandingKey = when(field.type){
                    FormFieldType.Phone -> "api#phone#error"
                    FormFieldType.Email -> "api#email#error"
                    else -> "api#input#error"
                }
                brandingKeys.addNotEmpty(field.errorBrandingKey)
            }
        }
        // For each key, the value comes from brandingMap, then from an app string resource of that
        // name, then from the key itself.
        strings = BrandingHandler.fetchBrandedValues(brandingKeys, brandingMap, context)
    }

    fun logFormBrandings(): String {
        val log = StringBuilder()
        log.append("\n############################################\n")
            .append("\n>>> Form strings: <<<\n\n")
            .append(strings.map { "[key:${it.key}, string:${it.value}]" }
                .joinToString("\n"))
            .append("\n\n############################################\n")

        // Logs under the formType tag and returns the same text.
        log.toString().let { logStr ->
            Log.i(formType, logStr)
            return logStr
        }
    }

    /**
     * A missing key logs a warning and returns the key, so the caller shows the raw key rather
     * than failing.
     */
    fun getString(id: String): String = strings[id] ?: run {
        Log.w("Branding", "BR>BR>BR> branding string is not available for $id")
        id
    }
}
