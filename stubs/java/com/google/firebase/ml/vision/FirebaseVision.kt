/*
 * Stand-in for Firebase ML Kit vision (firebase-ml-vision), which no registry here serves: the
 * entry point to the barcode detector of the barcode package beside it.
 */
package com.google.firebase.ml.vision

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions

class FirebaseVision private constructor() {
    fun getVisionBarcodeDetector(options: FirebaseVisionBarcodeDetectorOptions) =
        FirebaseVisionBarcodeDetector(options)

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseVision()
    }
}
