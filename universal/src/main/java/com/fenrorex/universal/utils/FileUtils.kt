/*
 * Loads a whole file into one array; only IOException is caught, so other failures from readBytes
 * still propagate.
 */
package com.fenrorex.universal.utils

import com.fenrorex.logger.Logger
import java.io.File
import java.io.IOException

object FileUtils {

    /**
     * The file's bytes, or null when it can't be read.
     */
    fun fileToBytes(path: String): ByteArray? {
        return try {
            File(path).readBytes()
        } catch (e: IOException) {
            Logger.w("file read error: ${e.message}")
            null
        }
    }
}
