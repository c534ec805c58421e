/*
 * Extracts zip archives into a destination directory and provides helpers that create directories
 * or delete them recursively. The path overload opens the archive and hands it to the ZipFile
 * overload, which closes it when done through use. Entries whose canonical path lands outside the
 * destination are skipped. Each file's parent directory is created before the file is written.
 */
package com.bravetec.montblanchub.recognition.language

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile

object FileUtils {
    @JvmStatic
    @Throws(IOException::class)
    fun unpackZip(srcPath: String, dstPath: String) {
        // The ZipFile constructor throws IOException when the archive cannot be opened.
        unpackZip(ZipFile(srcPath), dstPath)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun unpackZip(zipFile: ZipFile, dstPath: String) {
        zipFile.use { zip ->
            val dstCanonicalPath = File(dstPath).canonicalPath
            val entries = zip.entries()
            for (zipEntry in entries) {
                val outputPath = dstPath + File.separator + zipEntry.name

                // skip entries that would end up outside the destination directory
                val outputCanonicalPath = File(outputPath).canonicalPath
                // With destination /a/b, an entry named ../c resolves to /a/c and is skipped.
                // Appending the separator keeps /a/bc from passing as inside /a/b.
                if (outputCanonicalPath != dstCanonicalPath &&
                    !outputCanonicalPath.startsWith(dstCanonicalPath + File.separator)
                ) {
                    continue
                }

                // FileOutputStream creates no parent directories, so the parent folder of each
                // file is created before the file is written.
                if (!zipEntry.isDirectory) {
                    // Entries may come before or without their directory entries, so the parent is
                    // made here.
                    File(outputPath).parentFile?.let { createDirectory(it.path) }
                    zip.getInputStream(zipEntry).use { input ->
                        FileOutputStream(File(outputPath)).use { output ->
                            input.copyTo(output)
                        }
                    }
                } else {
                    createDirectory(outputPath)
                }
            }
        }
    }

    @JvmStatic
    fun createDirectory(dirName: String): File {
        val dir = File(dirName)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    @JvmStatic
    fun deleteDirectory(dirName: String): Boolean {
        val directory = File(dirName)
        // The result is true only if every file under the directory was removed. A false result
        // can still leave some files deleted.
        return directory.deleteRecursively()
    }
}
