/*
 * Checks and unpacks .xdd packages, which are a 64-character lowercase hex SHA-256 header followed
 * by ZIP bytes, with the header required to equal the hash of those ZIP bytes. Packages can be
 * unpacked to a directory on disk through extract or into a name-to-bytes map through unpack. Both
 * paths run the same header check, pass every entry name through safeName, apply the same limits
 * on entry count and size, and require dd.xml plus at least one i18n entry. On disk, extract
 * writes the digest into a marker file; cachedDigest reads it back and can be compared with
 * headerDigest of a package file.
 */
package com.quamevan.dd

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.zip.ZipInputStream

/**
 * 读取 .xdd 包。
 *
 * 格式：[64 字节 ASCII 小写 SHA-256 十六进制] + deflate 的 ZIP。校验范围是 64 字节头
 * 之后的 ZIP 部分。
 *
 * 安全：只接受这种自定义头；对解压条目做路径遍历校验（见 [safeName]）；设置条目数 /
 * 单文件 / 总体积上限，防 zip bomb。
 */
object XddReader {
    const val EXTENSION = ".xdd"
    const val MARKER_NAME = ".xdd_sha256" // 解压后写在包根，记录内容对应的 SHA-256
    const val HEADER_SIZE = 64

    /**
     * Extends IOException, so callers that catch IOException also catch format and limit failures.
     */
    class XddFormatException(message: String) : IOException(message)

    /**
     * 解压时允许的最大条目数 / 单文件字节 / 总字节。
     */
    private const val MAX_ENTRIES = 20_000
    private const val MAX_FILE_BYTES = 64L shl 20        // 64 MiB / 单文件
    private const val MAX_TOTAL_BYTES = 128L shl 20      // 128 MiB / 整包解压

    /**
     * 校验 [xdd] 头 SHA-256 与 ZIP 部分是否一致；不一致抛异常，一致返回该 SHA-256。
     */
    fun verify(xdd: File): String {
        FileInputStream(xdd).use { input ->
            val header = ByteArray(HEADER_SIZE)
            // A single read may return fewer bytes than asked, so this loops until all 64 header
            // bytes arrive; end of stream before that means the file is too short.
            var read = 0
            while (read < HEADER_SIZE) {
                val n = input.read(header, read, HEADER_SIZE - read)
                if (n <= 0) throw XddFormatException("文件太短，不是 .xdd：$xdd")
                read += n
            }
            // US_ASCII turns each byte into one char, so any byte outside ASCII becomes a
            // replacement char and fails the hex check below.
            val headerHex = String(header, Charsets.US_ASCII)
            // 只接受小写十六进制。
            if (headerHex.length != HEADER_SIZE ||
                !headerHex.all { it in '0'..'9' || it in 'a'..'f' }
            ) {
                throw XddFormatException("xdd 头不是 64 位小写十六进制：$xdd")
            }
            // The header has already been consumed from the stream, so only the ZIP part is
            // hashed.
            val digest = MessageDigest.getInstance("SHA-256")
            val buf = ByteArray(1 shl 16)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
            val actual = digest.digest().toHex()
            if (actual != headerHex) {
                throw XddFormatException(
                    "xdd SHA-256 不一致：头 $headerHex，实际 $actual"
                )
            }
            return actual
        }
    }

    /**
     * 校验并解压 [xdd] 到 [destDir]——直接覆盖。
     *
     * 先把 ZIP 全部解到 [destDir] 的同级临时目录，再换名。失败时临时目录被清理。
     * 成功返回该包的 SHA-256（64 hex）。
     */
    fun extract(xdd: File, destDir: File): String {
        // The whole file is read once here to verify it, then reopened below for extraction.
        val expected = verify(xdd)
        // absoluteFile gives a relative destDir such as "pkg" the working directory as its parent,
        // so the temp directory sits beside the target.
        val canonicalParent = destDir.absoluteFile.parentFile
            ?: throw IOException("无效的目标目录：$destDir")
        if (!canonicalParent.exists() && !canonicalParent.mkdirs()) {
            throw IOException("无法创建目录：$canonicalParent")
        }
        // The nanoTime suffix gives each call its own sibling name, for example
        // "pkg.tmp-123456789".
        val tmp = File(canonicalParent, destDir.name + ".tmp-" + System.nanoTime())
        deleteRecursively(tmp)
        try {
            if (!tmp.mkdirs()) throw IOException("无法创建临时目录：$tmp")
            FileInputStream(xdd).use { input ->
                skipFully(input, HEADER_SIZE)
                ZipInputStream(BufferedInputStream(input, 1 shl 16)).use { zis ->
                    var entryCount = 0
                    var totalWritten = 0L
                    while (true) {
                        val e = zis.nextEntry ?: break
                        entryCount++
                        if (entryCount > MAX_ENTRIES) {
                            throw XddFormatException("xdd 条目过多（> $MAX_ENTRIES）")
                        }
                        // Rejects unsafe names before any File is built under tmp.
                        val rel = safeName(e.name)
                        val out = File(tmp, rel)
                        if (e.isDirectory) {
                            if (!out.exists() && !out.mkdirs()) {
                                throw IOException("无法创建目录：$out")
                            }
                        } else {
                            out.parentFile?.let {
                                if (!it.exists() && !it.mkdirs()) {
                                    throw IOException("无法创建目录：$it")
                                }
                            }
                            FileOutputStream(out).use { os ->
                                val buf = ByteArray(1 shl 16)
                                var fileWritten = 0L
                                while (true) {
                                    val n = zis.read(buf)
                                    if (n < 0) break
                                    fileWritten += n
                                    totalWritten += n
                                    // Checked before writing, so neither a single file nor the
                                    // package total can go past its limit; totalWritten
                                    // accumulates across all entries.
                                    if (fileWritten > MAX_FILE_BYTES ||
                                        totalWritten > MAX_TOTAL_BYTES
                                    ) throw XddFormatException("xdd 解压体积超限")
                                    os.write(buf, 0, n)
                                }
                            }
                        }
                        zis.closeEntry()
                    }
                }
            }
            // tmp 必须含 dd.xml + i18n/
            if (!File(tmp, "dd.xml").isFile) {
                throw XddFormatException("xdd 里没有 dd.xml")
            }
            val i18nDir = File(tmp, "i18n")
            // list() returns null when i18n is not a directory, which isNullOrEmpty also treats as
            // missing.
            if (!i18nDir.isDirectory || i18nDir.list().isNullOrEmpty()) {
                throw XddFormatException("xdd 里没有 i18n/")
            }
            // The marker is written inside tmp, so it moves into destDir together with the content
            // and cachedDigest can read it later.
            File(tmp, MARKER_NAME).writeText(expected, Charsets.US_ASCII)

            // 直接用 tmp 替换 destDir。destDir 若存在则先删旧版本。
            if (destDir.exists()) deleteRecursively(destDir)
            // If rename returns false, the content is copied instead and tmp is removed.
            if (!tmp.renameTo(destDir)) {
                // rename 失败时兜底：递归复制
                copyRecursively(tmp, destDir)
                deleteRecursively(tmp)
            }
        } catch (t: Throwable) {
            // Any failure, including a limit or format error, removes the partial temp tree before
            // the same throwable is rethrown.
            deleteRecursively(tmp)
            throw t
        }
        // After a successful rename tmp no longer exists, so this returns at once.
        deleteRecursively(tmp)
        return expected
    }

    /**
     * 内存版 [verify] + unpack：校验 [xdd] 头，把 ZIP 全部展开为内存 Map 返回。
     *
     * 不写任何磁盘文件。本方法只有整包 / 单文件 [MAX_TOTAL_BYTES] / [MAX_FILE_BYTES] 限制。
     *
     * 返回的 Map key 是条目名（已通过路径遍历检查 [safeName]），value 是条目字节。
     */
    fun unpack(xdd: ByteArray, name: String = "xdd"): MemoryDdPackage {
        // Anything shorter than the header cannot hold a digest.
        if (xdd.size < HEADER_SIZE) {
            throw XddFormatException("文件太短，不是 .xdd：$name")
        }
        val headerHex = String(xdd, 0, HEADER_SIZE, Charsets.US_ASCII)
        if (headerHex.length != HEADER_SIZE ||
            !headerHex.all { it in '0'..'9' || it in 'a'..'f' }
        ) {
            throw XddFormatException("xdd 头不是 64 位小写十六进制：$name")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        // Hashes the ZIP part in place by offset and length, without copying the array.
        digest.update(xdd, HEADER_SIZE, xdd.size - HEADER_SIZE)
        val actual = digest.digest().toHex()
        if (actual != headerHex) {
            throw XddFormatException("xdd SHA-256 不一致：头 $headerHex，实际 $actual")
        }
        val files = LinkedHashMap<String, ByteArray>()
        // The stream is a view that starts right after the header, matching skipFully in extract.
        java.util.zip.ZipInputStream(
            java.io.ByteArrayInputStream(xdd, HEADER_SIZE, xdd.size - HEADER_SIZE)
        ).use { zis ->
            var entryCount = 0
            var totalWritten = 0L
            while (true) {
                val e = zis.nextEntry ?: break
                entryCount++
                if (entryCount > MAX_ENTRIES) {
                    throw XddFormatException("xdd 条目过多（> $MAX_ENTRIES）")
                }
                val rel = safeName(e.name)
                // Directory entries and names that normalize to empty are skipped, so the map
                // holds files only.
                if (e.isDirectory || rel.isEmpty()) { zis.closeEntry(); continue }
                val out = java.io.ByteArrayOutputStream()
                val buf = ByteArray(1 shl 16)
                var fileWritten = 0L
                while (true) {
                    val n = zis.read(buf)
                    if (n < 0) break
                    fileWritten += n
                    totalWritten += n
                    if (fileWritten > MAX_FILE_BYTES ||
                        totalWritten > MAX_TOTAL_BYTES
                    ) throw XddFormatException("xdd 解压体积超限")
                    out.write(buf, 0, n)
                }
                // A repeated entry name replaces the earlier bytes but keeps its first position in
                // the LinkedHashMap.
                files[rel] = out.toByteArray()
                zis.closeEntry()
            }
        }
        // 必须含 dd.xml + i18n/ 中至少一个条目（与 extract 保持一致）。
        if (!files.containsKey("dd.xml")) {
            throw XddFormatException("xdd 里没有 dd.xml")
        }
        // Keys are normalized without trailing slashes, so any file under i18n/ meets this check.
        if (files.keys.none { it.startsWith("i18n/") && !it.endsWith("/") }) {
            throw XddFormatException("xdd 里没有 i18n/")
        }
        return MemoryDdPackage(name, files)
    }

    /** 从 .xdd 头读 SHA-256（不校验内容）。读不到返回 null。 */
    fun headerDigest(xdd: File): String? = try {
        FileInputStream(xdd).use { input ->
            val header = ByteArray(HEADER_SIZE)
            if (input.read(header) != HEADER_SIZE) return null
            val hex = String(header, Charsets.US_ASCII)
            if (hex.length == HEADER_SIZE &&
                hex.all { it in '0'..'9' || it in 'a'..'f' }
            ) hex else null
        }
    } catch (_: IOException) { null }

    /** 读某个已解压包目录里缓存的 SHA-256（解压时写入）。读不到返回 null。 */
    fun cachedDigest(dir: File): String? {
        val marker = File(dir, MARKER_NAME)
        return try {
            // Trimming drops surrounding whitespace; an empty marker counts as unreadable and
            // gives null.
            if (marker.isFile) marker.readText(Charsets.US_ASCII).trim().takeIf { it.isNotEmpty() }
            else null
        } catch (_: IOException) { null }
    }

    /** zip 条目路径遍历防护：拒绝绝对路径、驱动器盘符、`.` `..` 段——Zip Slip。 */
    private fun safeName(raw: String?): String {
        if (raw == null) throw XddFormatException("zip 条目名为空")
        // Backslashes become slashes first, so names like "a\..\b" get the same segment checks.
        val name = raw.replace('\\', '/')
        if (name.startsWith("/") || name.contains('\u0000')) {
            throw XddFormatException("非法 zip 条目：$name")
        }
        val segs = name.split('/')
        // For example, "a/../b" splits into ["a", "..", "b"] and is rejected.
        if (segs.any { it == ".." || it == "." }) throw XddFormatException("非法 zip 条目：$name")
        // A first segment such as "C:" in "C:/x" is a drive letter and is rejected.
        if (segs.isNotEmpty() && segs[0].contains(':')) throw XddFormatException("非法 zip 条目：$name")
        // Empty segments are dropped, so "a//b/" becomes "a/b".
        return segs.filter { it.isNotEmpty() }.joinToString("/")
    }

    /**
     * skip may return 0 without being at the end, so a single read tells the two cases apart; -1
     * there means the file is shorter than count.
     */
    private fun skipFully(input: FileInputStream, count: Int) {
        var remaining = count.toLong()
        while (remaining > 0) {
            val skipped = input.skip(remaining)
            if (skipped <= 0) {
                if (input.read() < 0) throw XddFormatException("文件太短，不是 .xdd")
                remaining--
            } else remaining -= skipped
        }
    }

    /**
     * Writes two lowercase chars per byte, high nibble first; for 0xAB, v is 171, 171 ushr 4 = 10
     * gives 'a' and 171 and 0xf = 11 gives 'b'.
     */
    private fun ByteArray.toHex(): String {
        val sb = StringBuilder(size * 2)
        for (b in this) {
            // Masking turns a negative byte such as -1 into 255, so it encodes as "ff" and not a
            // negative index.
            val v = b.toInt() and 0xff
            sb.append("0123456789abcdef"[v ushr 4]).append("0123456789abcdef"[v and 0xf])
        }
        return sb.toString()
    }

    /**
     * Copies files by stream and recreates directories, recursing into children; if listFiles
     * returns null, that directory's contents are not copied.
     */
    private fun copyRecursively(src: File, dst: File) {
        if (!src.isDirectory) {
            dst.parentFile?.let { it.mkdirs() }
            FileInputStream(src).use { inS -> FileOutputStream(dst).use { outS -> inS.copyTo(outS) } }
            return
        }
        if (!dst.exists() && !dst.mkdirs()) throw IOException("无法创建目录：$dst")
        src.listFiles()?.forEach { copyRecursively(it, File(dst, it.name)) }
    }

    private fun deleteRecursively(file: File) {
        if (!file.exists()) return
        // Children are deleted first because File.delete removes only empty directories; failed
        // deletes are not reported.
        if (file.isDirectory) file.listFiles()?.forEach { deleteRecursively(it) }
        file.delete()
    }
}
