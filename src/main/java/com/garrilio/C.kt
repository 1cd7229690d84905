/*
 * Through A, asks an L2 for getWhatever(1, 2f) and logs the Boolean result, skipping both when the
 * listener is null.
 */
package com.garrilio

import android.util.Log

class C {

    var l2: L2? = null
    var aL1: A<L2> = A(l2)

    fun test() {
        aL1.activate {
            val result = getWhatever(1, 2f)
            Log.d("tag", "result = $result")
        }
    }


}
