/*
 * Calls onComplete(true) on an L1 through A; aL1 keeps l1's value from when B was constructed.
 */
package com.garrilio

class B {

    var l1: L1? = null
    var aL1: A<L1> = A(l1)

    fun test() {
        aL1.activate {
            onComplete(true)
        }
    }


}
