/*
 * Callback contract mapping an Int and a Float to a Boolean, which C queries.
 */
package com.garrilio

interface L2 {
    fun getWhatever(v: Int, o: Float): Boolean
}
