/*
 * Wraps a key-value map read through Kotlin property delegation: each `by map` property returns
 * the entry of its own name and throws when the key is absent.
 */
package com.belvadex.render

import androidx.work.Data
import java.io.File

/**
 * The map a worker's input or output is kept in; subclasses read their properties from it by
 * name. toData() gives the WorkManager form.
 */
open class BaseInputData(private val map: Map<String, Any?>) {

    fun toData(): Data = Data.Builder().putAll(map).build()

    /**
     * A worker's result file. Read from the input of the next worker in a chain, which WorkManager
     * merges that output into.
     */
    class FileOutput(map: Map<String, Any?>) : BaseInputData(map) {

        // Writes the path under filePath, the key that the property reads.
        constructor(file: File) : this(mapOf("filePath" to file.path))

        val filePath: String by map
    }
}
