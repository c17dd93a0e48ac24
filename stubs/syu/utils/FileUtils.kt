// Stand-in for the maker's base library (syu.utils): file helpers over the app's own files folder.
package syu.utils

import android.content.Context
import java.io.File
import java.io.InputStream

object FileUtils {
    fun makeAppDirPath(context: Context, name: String): String = File(context.filesDir, name).path

    fun exists(path: String): Boolean = File(path).exists()

    fun copy(input: InputStream, path: String) {
        input.use { File(path).outputStream().use { out -> it.copyTo(out) } }
    }
}
