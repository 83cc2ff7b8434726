/*
 * Detects .xdd files by extension, ignoring case, and extracts each one into a fixed temp
 * subdirectory named after the file without its extension, then returns that directory.
 */
package com.quamevan.ddnlu

import com.quamevan.dd.XddReader
import java.io.File

/** 命令行里的 .xdd 参数：由 [XddReader] 校验并解压到临时目录，返回解压后的 DD 目录。 */
object XddExtractor {
    fun isXdd(file: File): Boolean = file.isFile && file.name.endsWith(XddReader.EXTENSION, ignoreCase = true)

    fun extract(file: File): File {
        val dir = File(System.getProperty("java.io.tmpdir"), "ddnlu-xdd/" + file.nameWithoutExtension)
        XddReader.extract(file, dir)
        return dir
    }
}
