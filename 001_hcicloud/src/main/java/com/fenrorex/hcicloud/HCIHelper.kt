/*
 * Copies the files of the hcicloud assets folder into a directory on disk, streaming each listed
 * name unless a file of that name already exists. An IOException on one copy is only logged and
 * the loop goes on.
 */
package com.fenrorex.hcicloud

import android.content.Context
import com.fenrorex.logger.Logger
import java.io.File
import java.io.IOException

object HCIHelper {

    /**
     * The assets folder of the SDK's local data; cloud capabilities need none.
     */
    private const val ASSETS_DIR = "hcicloud"

    /**
     * Copies the files of the assets folder into path, making it. Files already there are kept.
     */
    fun copyAssetsFiles(context: Context, path: String) {
        val dir = File(path)
        dir.mkdirs()
        // A listing that throws or gives null ends the call after mkdirs, so nothing is copied.
        val names = try {
            context.assets.list(ASSETS_DIR)
        } catch (e: IOException) {
            null
        } ?: return
        for (name in names) {
            val file = File(dir, name)
            if (file.exists()) {
                continue
            }
            try {
                context.assets.open("$ASSETS_DIR/$name").use { input ->
                    file.outputStream().use { input.copyTo(it) }
                }
            } catch (e: IOException) {
                Logger.w("hcicloud copy asset $name error: ${e.message}")
            }
        }
    }
}
