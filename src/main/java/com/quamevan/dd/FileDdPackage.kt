/*
 * Serves package reads from a directory tree, resolving each relative path against root.
 */
package com.quamevan.dd

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * A directory-based [DdPackage]. Paths are resolved relative to [root].
 */
class FileDdPackage(private val root: File) : DdPackage {
    override val name: String get() = root.name

    private fun file(path: String): File = File(root, path)

    /**
     * Directories and missing paths both report false, since only regular files count.
     */
    override fun exists(path: String): Boolean = file(path).isFile

    @Throws(FileNotFoundException::class)
    override fun open(path: String): InputStream = FileInputStream(file(path))

    /**
     * Returns null for a missing path or a directory, whereas open throws instead.
     */
    override fun readBytes(path: String): ByteArray? =
        file(path).takeIf { it.isFile }?.readBytes()
}
