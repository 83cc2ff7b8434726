/*
 * Callback that receives each received frame left without a reply.
 */
package com.quamevan.dd.hart.slave

fun interface SlaveIgnoredFrameListener {
    fun onIgnoredFrame(frame: IgnoredFrame)
}
