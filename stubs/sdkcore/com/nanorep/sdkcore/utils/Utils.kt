// A replacement of the outside sdkcore utilities (not the original): only the members this library calls.
package com.nanorep.sdkcore.utils

import com.google.gson.Gson
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class Event(name: String, val data: Any? = null, postEvent: (() -> Unit)? = null)

interface EventListener {
    fun handleEvent(name: String, event: Event)
}

open class NRError @JvmOverloads constructor(var errorCode: String, var reason: String? = null, var description: String? = null) {
    override fun toString(): String = "NRError[code:$errorCode, reason:$reason, description:$description]"
}

class ErrorException(val error: NRError) : Exception(error.toString())

open class DataStructure<T>(var data: T? = null, var error: NRError? = null)

open class Notification

object SystemUtil {
    /** The local clock; nothing here corrects it against a server. */
    @JvmStatic
    fun syncedCurrentTimeMillis(): Long = System.currentTimeMillis()
}

inline fun <reified T> Any?.getAs(): T? = this as? T

/** Runs [block] only when the receiver is present and fails [predicate]; else gives null. */
inline fun <T, R> T?.isNullOr(predicate: (T) -> Boolean, block: (T) -> R): R? =
    if (this == null || predicate(this)) null else block(this)

/** A lazy value that can be replaced by assignment. */
fun <T> lazyM(initializer: () -> T): ReadWriteProperty<Any?, T> = object : ReadWriteProperty<Any?, T> {
    private var value: Any? = Uninitialized

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (value === Uninitialized) value = initializer()
        return value as T
    }

    @Synchronized
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
    }
}

private object Uninitialized

/** A log-sized form of a text: long texts are cut. */
fun String.log(): String = if (length > 80) take(80) + "…(${length})" else this

fun Map<String, Any?>.asByteArray(): ByteArray = Gson().toJson(this).toByteArray()
