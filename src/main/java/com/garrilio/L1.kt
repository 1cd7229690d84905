/*
 * Callback contract with a single Boolean completion hook, which B calls with true.
 */
package com.garrilio

interface L1 {
    fun onComplete(r: Boolean)
}
