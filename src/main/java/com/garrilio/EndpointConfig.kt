package com.garrilio

/**
 * The environment initializer stores env as given; only later assignments get the leading "-".
 */
internal class EndpointConfig constructor(env: String = "", domain: String = DefaultDomainPostfix) {
    companion object {
        const val DefaultDomainPostfix = "com"
    }

    var environment: String = env
        /**
         * String representing the wanted server (e.g., "-uat") or empty for production.
         * A leading "-" is added to a non-empty value that lacks one.
         */
        set(value: String) {
            var with = ""
            if (value.isNotEmpty() && !value.startsWith("-")) {
                with = "-"
            }
            field = with + value
        }

    var domainPostfix = DefaultDomainPostfix
        /**
         * Domain postfix [String] (e.g., "com").
         * A blank value falls back to the default, "com".
         */
        set(value) {
            field = if (!value.isBlank()) value else DefaultDomainPostfix
        }

    init {
        // Runs through the setter, so a blank domain becomes "com".
        domainPostfix = domain
    }
}
