/*
 * Copies every write, flush and close to two streams, a first and then b; if a throws, b is not
 * reached for that call.
 */
package com.quamevan.ddnlu

import java.io.OutputStream

/** 把写入的字节同时写到 [a] 和 [b]（控制台 + 日志文件）。 */
class TeeOutputStream(private val a: OutputStream, private val b: OutputStream) : OutputStream() {
    override fun write(byte: Int) {
        a.write(byte)
        b.write(byte)
    }

    override fun write(buf: ByteArray, off: Int, len: Int) {
        a.write(buf, off, len)
        b.write(buf, off, len)
    }

    override fun flush() {
        a.flush()
        b.flush()
    }

    override fun close() {
        a.close()
        b.close()
    }
}
