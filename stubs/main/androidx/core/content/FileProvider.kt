/*
 * Stand-in for androidx.core's FileProvider, which no reachable registry serves as a jar: the
 * provider class the manifest declares and getUriForFile, mapping a file under the app's cache
 * directory to content://<authority>/<path name>/<relative path> as in res/xml/file_paths.xml.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        private const val PATH_NAME = "captures"

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val root = File(context.cacheDir, PATH_NAME).canonicalFile
            val path = file.canonicalFile
            require(path.startsWith(root)) { "Failed to find configured root that contains $path" }
            return Uri.Builder().scheme("content").authority(authority)
                .appendPath(PATH_NAME).appendEncodedPath(path.toRelativeString(root)).build()
        }
    }
}
