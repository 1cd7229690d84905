/*
 * A single Robolectric test that collects every Boolean its anonymous listeners receive into one
 * list, and checks that list after each group of calls.
 */
package com.garrilio

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivateTest {

    @Test
    fun blockRunsOnlyWithAListener() {
        val results = mutableListOf<Boolean>()
        A(object : L1 {
            override fun onComplete(r: Boolean) { results.add(r) }
        }).activate { onComplete(true) }
        assertEquals(listOf(true), results)

        val b = B()
        b.l1 = object : L1 {
            override fun onComplete(r: Boolean) { results.add(r) }
        }
        b.test()
        val c = C()
        c.l2 = object : L2 {
            override fun getWhatever(v: Int, o: Float): Boolean = true.also { results.add(it) }
        }
        c.test()
        // Still exactly one entry, so the test fails if b.test() or c.test() reaches the listeners
        // set on l1 or l2.
        assertEquals(listOf(true), results)
    }
}
