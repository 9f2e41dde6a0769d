/*
 * Copies a local image or video file into a DCIM album through the media store and reports the
 * resulting content URI. save picks the collection from a MIME type guessed from the file name. It
 * then either reuses an entry already recorded for that name in the album, or inserts a new entry
 * and streams the file's bytes into it. On Q and later the album is addressed by a relative path,
 * while earlier releases use an absolute DCIM directory that is created if missing. Every outcome,
 * thrown exceptions included, comes back as a SaveResult, except a null return when no context is
 * held.
 */
package app.plugin.common

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.BaseColumns
import android.provider.MediaStore
import app.plugin.res.R
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.net.URLConnection
import java.util.concurrent.atomic.AtomicReference

/**
 * albumName and filePath may arrive null; save checks them and reports an error result instead of
 * failing at construction.
 */
class AlbumSaver(
        context: Context,
        private val albumName: String?,
        private val filePath: String?) {
    /**
     * Holds the context passed at construction; save reads it once and returns null if it is
     * empty.
     */
    private val contextRef = AtomicReference<Context>();
    init {
        contextRef.set(context);
    }

    /**
     * Copies in 4096-byte chunks until read returns -1, then flushes; closing both streams is left
     * to the caller's use blocks.
     */
    private fun copyStream(inStream: FileInputStream, outStream: OutputStream) {
        val buf = ByteArray(4096)
        var bytesRead: Int
        while (inStream.read(buf).also { bytesRead = it } != -1) {
            outStream.write(buf, 0, bytesRead)
        }
        outStream.flush()
    }

    /**
     * Judges the type from the file name's extension only, so "b.mp4" gives a video type and
     * "b.jpg" an image type; the file's content is never read.
     */
    private fun getMimeType(fileName: String): String {
        return URLConnection.getFileNameMap().getContentTypeFor(fileName)
    }

    /**
     * Exactly one of error and albumPath is set: the error constructor makes success false, the
     * path constructor makes it true.
     */
    class SaveResult {
        val success: Boolean
        val error: Exception?
        val albumPath: String?
        constructor(error: Exception) {
            this.success = false
            this.error = error
            this.albumPath = null
        }

        constructor(albumPath: String) {
            this.success = true
            this.albumPath = albumPath
            this.error = null
        }
    }

    /**
     * Returns baseUri with the matching row's _ID appended, as a string, or null when nothing
     * matches or the query gives no cursor.
     */
    private fun findImageByName(
            resolver: ContentResolver,
            baseUri: Uri,
            mimeType: String,
            name: String,
            relativePath: String): String? {
        // This matches on MIME type, display name and the album's relative path. The first row
        // wins.
        val cursor = resolver.query(baseUri,
                arrayOf(MediaStore.Images.ImageColumns._ID),
                "mime_type == ? and _display_name == ? and relative_path == ?",
                arrayOf(mimeType, name, relativePath),
                null)
        var picPath: String? = null
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val id = cursor.getInt(cursor.getColumnIndex(
                        MediaStore.Images.ImageColumns._ID))
                val itemUri = baseUri.buildUpon().appendPath(id.toString()).build()
                picPath = itemUri.toString()
            }
            cursor.close()
        }
        return picPath
    }

    /**
     * Looks the item up by its absolute file path in the data column and returns baseUri plus the
     * row's _ID, or null when there is no match or no cursor.
     */
    private fun findMediaByPath(
            resolver: ContentResolver,
            baseUri: Uri,
            path: String): String? {
        val cursor = resolver.query(baseUri,
                arrayOf(MediaStore.Images.ImageColumns._ID),
                MediaStore.Video.Media.DATA + " == ?",
                arrayOf(path),
                null)
        if (cursor != null) {
            var mediaPath: String? = null
            if (cursor.moveToFirst()) {
                val id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID))
                val mediaUri = baseUri.buildUpon().appendPath(id.toString()).build()
                mediaPath = mediaUri.toString()
            }
            cursor.close()
            return mediaPath
        }
        return null
    }
    fun save(): SaveResult? {
        try {
            // Both checks throw into the catch at the end, so a null argument comes back as a
            // failed SaveResult, not as an exception.
            if (albumName == null) throw IllegalArgumentException("albumName is not null")
            if (filePath == null) throw IllegalArgumentException("filePath is not null")
            val context = contextRef.get() ?: return null;
            // Keeps the text after the last separator, so "/sdcard/a/b.jpg" gives "b.jpg"; with no
            // separator lastIndexOf gives -1 and the whole path is kept.
            val filename = filePath.substring(filePath.lastIndexOf(File.separatorChar) + 1)
            val mimeType = getMimeType(filename)
            val resolver = context.contentResolver
            var baseUri: Uri? = null
            // Video is tested first; a type containing neither word leaves baseUri null and ends
            // in the unsupported-type error.
            when {
                mimeType.contains("video") -> {
                    baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                }
                mimeType.contains("image") -> {
                    baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }
            }

            if (baseUri == null) return SaveResult(Exception(context.getString(R.string.unsupported_file_type)))

            val values = ContentValues()
            values.put(MediaStore.MediaColumns.TITLE, filename)
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            // File.length gives 0 for a missing file; opening it for the copy below then throws,
            // and that failure reaches the outer catch.
            values.put(MediaStore.MediaColumns.SIZE, File(filePath).length())
            var albumPath: String? = null
            var exception: Exception? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store keeps a relative path with a trailing separator.
                val relativePath = Environment.DIRECTORY_DCIM + File.separator + albumName + File.separator
                val mediaPath = findImageByName(resolver, baseUri, mimeType, filename, relativePath)
                // An entry already in the album is reported as the result, and nothing is inserted
                // or copied.
                if (mediaPath != null) {
                    albumPath = mediaPath
                } else {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                }
            } else {
                // Before Q the album is a real directory, so it is created first and the media
                // store is given the file's absolute path.
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath
                        + File.separator
                        + albumName)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                val destinationImagePath = dir.absolutePath + File.separator + filename
                val mediaPath = findMediaByPath(resolver, baseUri, destinationImagePath)
                if (mediaPath != null) {
                    albumPath = mediaPath
                } else {
                    values.put(MediaStore.Images.Media.DATA, destinationImagePath)
                }
            }

            // albumPath is still null only when no existing entry was found, so a new row is
            // inserted with the values gathered above.
            if (albumPath == null) {
                val imageInsertUri = resolver.insert(baseUri, values)
                if (imageInsertUri == null) {
                    exception = Exception(context.getString(R.string.insert_media_failed))
                }
                else {
                    val os = resolver.openOutputStream(imageInsertUri)
                    if (os == null) {
                        exception = Exception(context.getString(R.string.open_output_stream_failed))
                    } else {
                        try {
                            // The use blocks close both streams, the output first, whether or not
                            // the copy throws.
                            FileInputStream(filePath).use { inStream -> os.use { copyStream(inStream, it) } }
                        } catch (e: Exception) {
                            // A failed copy leaves no partial entry behind.
                            resolver.delete(imageInsertUri, null, null)
                            throw e
                        }
                        // The reported path is the new item's content URI string, not a file path.
                        albumPath = imageInsertUri.toString()

                        // 通知媒体扫描，刷新相册列表
                        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageInsertUri))
                    }
                }
            }
            if (albumPath == null) {
                // exception is set only when insert or openOutputStream returned null; any other
                // missing path falls back to the generic save-failure message.
                return SaveResult(exception ?: Exception(context.getString(R.string.save_album_failed)))
            } else {
                return SaveResult(albumPath)
            }
        } catch (e: Exception) {
            // Any exception, the rethrown copy failure included, is printed and returned as a
            // failed SaveResult.
            e.printStackTrace()
            return SaveResult(e)
        }
    }
}
