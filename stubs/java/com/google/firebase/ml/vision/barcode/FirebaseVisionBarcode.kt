/*
 * Stand-in for firebase-ml-vision's barcode detector (not served here). Decoding is handed to
 * ZXing; formats are FirebaseVision's format ids, one bit each, 0 meaning all formats.
 */
package com.google.firebase.ml.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

/**
 * The ZXing format of each FirebaseVision format id, id 1 shl index.
 */
private val ZXING_FORMATS = listOf(
    BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
    BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
    BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
    BarcodeFormat.AZTEC
)

class FirebaseVisionBarcode(val rawValue: String?, val format: Int)

class FirebaseVisionBarcodeDetectorOptions private constructor(val formats: Int) {
    class Builder {
        private var formats = 0

        fun setBarcodeFormats(format: Int) = apply { formats = format }

        fun build() = FirebaseVisionBarcodeDetectorOptions(formats)
    }
}

class FirebaseVisionBarcodeDetector(private val options: FirebaseVisionBarcodeDetectorOptions) {
    /**
     * Returns at most one barcode in a Task that is already complete, unlike ML Kit, which runs
     * detection in the background and lists every barcode found in the image.
     */
    fun detectInImage(image: FirebaseVisionImage): Task<List<FirebaseVisionBarcode>> {
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

        val hints = mutableMapOf<DecodeHintType, Any>(DecodeHintType.TRY_HARDER to true)
        if (options.formats != 0) {
            hints[DecodeHintType.POSSIBLE_FORMATS] =
                ZXING_FORMATS.filterIndexed { index, _ -> options.formats and (1 shl index) != 0 }
        }
        return try {
            val result = MultiFormatReader().decode(
                BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))),
                hints
            )
            val index = ZXING_FORMATS.indexOf(result.barcodeFormat)
            Tasks.forResult(listOf(FirebaseVisionBarcode(result.text, if (index < 0) -1 else 1 shl index)))
        } catch (e: NotFoundException) {
            Tasks.forResult(emptyList())
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }
}
