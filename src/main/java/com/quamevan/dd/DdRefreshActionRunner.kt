/*
 * Contract for running a method on an item, returning decoded variables by integer key.
 */
package com.quamevan.dd

interface DdRefreshActionRunner {
    fun run(methodId: Long, itemId: Int): Map<Int, DecodedVariable?>
}
