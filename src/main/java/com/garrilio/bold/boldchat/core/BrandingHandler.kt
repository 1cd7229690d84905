package com.garrilio.bold.boldchat.core

import android.content.Context

object BrandingHandler {

    fun fetchBrandedValues(stringIds: List<String>, brandedStrings: Map<String, String>? = mutableMapOf(),
                           context: Context? = null): Map<String, String> {

        // Falls back to the app's string resources, or the id itself when none is found
        fun fetchFromContext(id: String): String =
            context?.let { ctx ->
                ctx.resources.getIdentifier(id, "string", ctx.packageName)
                    .takeIf { it != 0 }?.let { ctx.getString(it) }
            } ?: id

        // A branded value wins over the string resource. Duplicate ids collapse into one map
        // entry.
        return stringIds.map { Pair(it, brandedStrings?.get(it) ?: fetchFromContext(it) ) }
            .toMap()
    }
}
