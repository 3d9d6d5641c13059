/*
 * Serves exported transcripts from cacheDir/export through content URIs. uriFor maps a file to a
 * URI by its name alone, and fileOf maps a URI back, rejecting any name that resolves outside that
 * directory or does not exist. openFile always opens read-only, query reports display name and
 * size, and every write operation does nothing.
 */
package ai.zendanex.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns

import java.io.File
import java.io.FileNotFoundException

/** Read-only content:// feed for exported transcripts. Serves files from
 *  cacheDir/export only.
 */
class ExportProvider : ContentProvider() {
    companion object {
        /**
         * Used only to build URIs; incoming URIs are resolved by their last path segment, and
         * their authority is not checked here.
         */
        const val AUTHORITY = "ai.zendanex.app.export"

        /**
         * Only the name is kept, so fileOf finds the file only if it sits directly in the export
         * directory.
         */
        fun uriFor(f: File): Uri =
            Uri.parse("content://$AUTHORITY/${f.name}")
    }

    override fun onCreate() = true

    private fun fileOf(uri: Uri): File {
        // A URI with no path segment throws FileNotFoundException.
        val name = uri.lastPathSegment ?: throw FileNotFoundException()
        val dir = File(context!!.cacheDir, "export")
        val f = File(dir, name)
        // only existing files directly inside the export dir are served
        if (f.parentFile?.canonicalPath != dir.canonicalPath || !f.exists())
            throw FileNotFoundException(name)
        return f
    }

    /**
     * The requested mode is ignored, so the file always opens read-only.
     */
    override fun openFile(uri: Uri, mode: String) =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    /**
     * Every URI reports the same type.
     */
    override fun getType(uri: Uri) = "text/plain; charset=utf-8"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val f = fileOf(uri)
        // The projection is ignored, so the cursor always has both columns and one row.
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf<Any>(f.name, f.length()))
        }
    }

    /**
     * Writes are accepted and do nothing: insert returns null, and update and delete return 0.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}
