/*
 * Checks paths before work uses them. mkdirs answers false for a directory that is already there,
 * so the isDirectory test keeps that case from giving null, and checkFile rejects a directory as
 * well as a missing path.
 */
package com.belvadex.render.util

import java.io.File
import java.io.FileNotFoundException

object FileUtils {

    /**
     * Returns the directory, made with its parents when missing, or null when it can't be made.
     */
    fun ensureDirectory(directory: File): File? =
        if (directory.mkdirs() || directory.isDirectory) directory else null

    /**
     * A null path gives null without touching the file system.
     */
    fun ensureDirectory(path: String?): File? = path?.let { ensureDirectory(File(it)) }

    /**
     * Throws when the file is missing.
     */
    fun checkFile(file: File) {
        if (!file.isFile) throw FileNotFoundException("Missing file ${file.path}")
    }
}
