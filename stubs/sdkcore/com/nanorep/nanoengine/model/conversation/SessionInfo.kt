// A replacement of the outside nanoengine SessionInfo (not the original): an id, extra data and configurations.
package com.nanorep.nanoengine.model.conversation

open class SessionInfo(var id: String = "") {

    private val extras = LinkedHashMap<String, Any>()
    private val configurations = LinkedHashMap<String, Any>()

    val extraData: Map<String, Any>
        get() = extras.toMap()

    fun getExtraData(key: String): Any? = extras[key]

    /** A null value removes its key. */
    fun addExtraData(vararg data: Pair<String, Any?>) = put(extras, data)

    @Suppress("UNCHECKED_CAST")
    fun <T> getConfiguration(key: String): T? = configurations[key] as T?

    fun addConfigurations(vararg configs: Pair<String, Any?>) = put(configurations, configs)

    private fun put(map: MutableMap<String, Any>, pairs: Array<out Pair<String, Any?>>) {
        pairs.forEach { (key, value) -> if (value == null) map.remove(key) else map[key] = value }
    }
}
