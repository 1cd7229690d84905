/*
 * Runs a receiver block on a held listener, doing nothing when the listener is null.
 */
package com.garrilio

class A<T>(val listener: T?) {
    fun activate(f: T.() -> Unit) {
        listener?.f()
    }
}
