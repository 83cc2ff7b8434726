/*
 * Gives read-only access to package files by path; implementations supply exists and open.
 * readBytes and readText return null for a missing path instead of opening it.
 */
package com.quamevan.dd

import java.io.FileNotFoundException
import java.io.InputStream
import java.nio.charset.Charset

/** DD 包的只读访问抽象。 */
interface DdPackage {
    val name: String
    fun exists(path: String): Boolean
    @Throws(FileNotFoundException::class)
    fun open(path: String): InputStream
    fun readBytes(path: String): ByteArray? =
        if (exists(path)) open(path).use { it.readBytes() } else null

    fun readText(path: String, charset: Charset = Charsets.UTF_8): String? =
        readBytes(path)?.toString(charset)
}
