package app.diagnostics

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlin.math.ceil
import kotlin.math.max

object BitmapUtils2 {

    /**
     * Returns false if exception thrown trying to compress.
     */
    fun Bitmap.compressToPng(output: OutputStream) : Boolean {
        return try {
            // Quality 100 has no effect on PNG, which is lossless.
            this.compress(Bitmap.CompressFormat.PNG, 100, output)
        } catch (e: Exception) {
            logException(e, "BitmapUtils.compressToPng() output=$output")
            false
        }
    }

    /**
     * Returns false if the file isn't writable or an exception is thrown trying to compress.
     */
    fun Bitmap.compressToPngFile(file: File) : Boolean {
        var output: FileOutputStream? = null
        return try {
            // canWrite is false for a file that doesn't exist yet, so the file must already exist.
            if (file.canWrite()) {
                output = FileOutputStream(file)
                this.compressToPng(output)
            } else {
                false
            }
        } catch (e: Exception) {
            logException(e, "BitmapUtils.compressToPngFile() file=$file")
            false
        } finally {
            // Closed on every path, including a failed compress.
            output?.close()
        }
    }

    /**
     * Returns a bitmap reflecting an attempt by this program to decode the given File as a Bitmap.
     * May use SampleSize for decoding, which can be better use of limited memory resources but which may
     * produce a lower-resolution Bitmap than the one on the underlying File object.
     */
    fun File.decodeSampledBitmap(reqWidth: Int = BufferConfig.bufferSize, reqHeight: Int = BufferConfig.bufferSize): Bitmap? {
        if (!isValidImageFile()) return null

        val options = BitmapFactory.Options().apply {
            // First decode with inJustDecodeBounds=true to check dimensions.
            inJustDecodeBounds = true

        }
        // Bounds-only decode fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(path, options)

        // Calculate inSampleSize.
        val width = if (reqWidth > 0) { reqWidth } else { BufferConfig.bufferSize }
        val height = if (reqHeight > 0) { reqHeight } else { BufferConfig.bufferSize }
        val inSampleSize = calculateInSampleSize(options, width, height)

        // Decode bitmap with inSampleSize set.
        val sampledOptions = BitmapFactory.Options().apply {
            this.inSampleSize = inSampleSize
            inJustDecodeBounds = false
            // Mutable so callers can draw onto the returned bitmap.
            inMutable = true
        }

        return BitmapFactory.decodeFile(path, sampledOptions)
    }

    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        // Raw height and width of image.
        val (height: Int, width: Int) = options.outHeight to options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            // Use the larger ratio, rounded up, so that both dimensions fit within the requested size.
            val heightRatio = height.toFloat() / reqHeight.toFloat()
            val widthRatio = width.toFloat() / reqWidth.toFloat()
            // A 4000x3000 image with a 1000x1000 request gives ratios 4.0 and 3.0, so the sample
            // size is 4. Images within bounds keep 1.
            inSampleSize = ceil(max(heightRatio, widthRatio)).toInt()
        }

        return inSampleSize
    }

    fun File.isValidImageFile(): Boolean {
        // Missing, non-regular or empty files are rejected before any decode.
        if (!exists() || !isFile || length() == 0L) {
            return false
        }

        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(path, options)

        // A failed decode leaves outWidth and outHeight at -1, so unreadable or non-image files
        // return false.
        return options.outWidth >= 0 && options.outHeight >= 0
    }
}
