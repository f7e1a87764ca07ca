// Stand-in for AndroidX FileProvider: a ContentProvider serving the files under the <cache-path>/<files-path> roots of its FILE_PROVIDER_PATHS xml.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    private lateinit var roots: Map<String, File>

    override fun onCreate() = true

    override fun attachInfo(context: Context, info: ProviderInfo) {
        // This stub accepts an exported provider or one without grantUriPermissions, where
        // AndroidX throws SecurityException for either.
        super.attachInfo(context, info)
        roots = rootsOf(context, info.authority.split(';')[0])
    }

    private fun fileFor(uri: Uri): File {
        val segments = uri.pathSegments
        val root = segments.firstOrNull()?.let { roots[it] } ?: throw IllegalArgumentException("Unable to find configured root for $uri")
        val file = File(root, segments.drop(1).joinToString("/")).canonicalFile
        if (!file.path.startsWith(root.canonicalPath + "/")) throw SecurityException("Resolved path jumped beyond configured root")
        return file
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val file = fileFor(uri)
        val columns = (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
        return MatrixCursor(columns.toTypedArray(), 1).apply {
            addRow(columns.map { if (it == OpenableColumns.DISPLAY_NAME) file.name else file.length() })
        }
    }

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileFor(uri).extension.lowercase()) ?: "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode))

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("No external updates")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = if (fileFor(uri).delete()) 1 else 0

    companion object {
        private const val META_DATA = "android.support.FILE_PROVIDER_PATHS"

        /** The roots named in the xml that the provider of [authority] points at with its FILE_PROVIDER_PATHS meta-data. */
        private fun rootsOf(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val roots = HashMap<String, File>()
            val parser = info.loadXmlMetaData(context.packageManager, META_DATA)
                ?: throw IllegalArgumentException("Missing $META_DATA meta-data")
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Only cache-path and files-path count here; AndroidX also maps root-path and the
                // external-* tags, which this stub skips.
                val base = when (parser.name) {
                    "cache-path" -> context.cacheDir
                    "files-path" -> context.filesDir
                    else -> continue
                }
                // A missing or empty name is stored as it is, where AndroidX rejects it with
                // IllegalArgumentException.
                val name = parser.getAttributeValue(null, "name")
                roots[name] = File(base, parser.getAttributeValue(null, "path") ?: "").canonicalFile
            }
            return roots
        }

        /** content://authority/<root name>/<path of the file under that root>. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            // The xml is parsed again on every call; AndroidX caches the roots per authority.
            val (name, root) = rootsOf(context, authority).entries
                .filter { path.startsWith(it.value.path + "/") }
                .maxByOrNull { it.value.path.length }
                ?.toPair() ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            return Uri.Builder().scheme("content").authority(authority)
                .appendPath(name).appendEncodedPath(Uri.encode(path.substring(root.path.length + 1), "/")).build()
        }
    }
}
