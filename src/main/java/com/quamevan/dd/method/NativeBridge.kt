/*
 * Loads the ddvm native library on first use and declares its JNI calls; every call after
 * nativeCreate and nativeAbiVersion takes the handle that nativeCreate returns.
 */
package com.quamevan.dd.method

/** JNI entry points of the native method VM (libddvm). */
internal object NativeBridge {
    init {
        System.loadLibrary("ddvm")
    }

    external fun nativeCreate(): Long
    external fun nativeAbiVersion(): Int
    external fun nativeSetActionItem(handle: Long, itemId: Long)
    external fun nativeExecute(handle: Long, methodId: Long, source: ByteArray, host: NativeMethodHost): Int
    external fun nativeAbort(handle: Long)
    external fun nativeDestroy(handle: Long)
}
