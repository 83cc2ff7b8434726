package com.quamevan.dd

import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * An in-memory [DdPackage], the twin of [FileDdPackage]: [files] maps package paths such as
 * `dd.xml` and `i18n/en.properties` to their bytes.
 */
class MemoryDdPackage(override val name: String, private val files: Map<String, ByteArray>) : DdPackage {
    override fun exists(path: String): Boolean = path in files

    @Throws(FileNotFoundException::class)
    override fun open(path: String): InputStream = ByteArrayInputStream(files[path] ?: throw FileNotFoundException(path))

    override fun readBytes(path: String): ByteArray? = files[path]
}
