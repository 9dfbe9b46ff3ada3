/*
 * Encodes text into a barcode bitmap in any ZXing BarcodeFormat: MultiFormatWriter builds the bit
 * matrix and BarcodeEncoder renders it.
 */
package pl.selvalor.ks_aow.common.helper

import android.graphics.Bitmap

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.journeyapps.barcodescanner.BarcodeEncoder

class CodeGenerator {

    fun createQR(code: String, format: BarcodeFormat): Bitmap? {
        // Default size is 60 by 30 pixels.
        return createQR(code, format, 60, 30)
    }

    fun createQR(code: String, format: BarcodeFormat, width: Int, height: Int): Bitmap? {
        val writer = MultiFormatWriter()
        var bitmap: Bitmap? = null
        try {
            val matrix = writer.encode(code, format, width, height)
            val encoder = BarcodeEncoder()
            bitmap = encoder.createBitmap(matrix)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bitmap
    }
}
