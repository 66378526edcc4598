package com.welroria.coachmeplus.barcode_reader

class BarcodeFormatUtil {

    companion object {

        /**
         * Supported barcode formats, mapping CoachMePlus keys to FirebaseVision barcode format ids
         */
        enum class BarcodeFormats(val coachmeplusKey: String, val firebaseVisionBarcodeFormatId: Int) {
            FORMAT_CODE_128("code_128", 0x0001),
            FORMAT_CODE_39("code_39", 0x0002),
            FORMAT_CODE_93("code_93", 0x0004),
            FORMAT_CODABAR("codabar", 0x0008),
            FORMAT_DATA_MATRIX("data_matrix", 0x0010),
            FORMAT_EAN_13("ean_13", 0x0020),
            FORMAT_EAN_8("ean_8", 0x0040),
            FORMAT_ITF("itf", 0x0080),
            FORMAT_QR_CODE("qr_code", 0x0100),
            FORMAT_UPC_A("upc_a", 0x0200),
            FORMAT_UPC_E("upc_e", 0x0400),
            /**
             * UPC shares UPC_E's id, so the keys "upc" and "upc_e" both request the same format.
             */
            FORMAT_UPC("upc", FORMAT_UPC_E.firebaseVisionBarcodeFormatId),
            FORMAT_PDF417("pdf417", 0x0800),
            FORMAT_AZTEC("aztec", 0x1000)
        }

        /**
         * Find a matching BarcodeFormat by matching CoachMePlus Keys to the requested key
         * @see BarcodeFormats.coachmeplusKey
         *
         * @param coachmeplusKey CoachMePlus key to match.
         */
        fun findByCoachMePlusKey(coachmeplusKey: String): BarcodeFormats? {
            // The scan runs in declaration order, and the first key match wins.
            for (barcodeFormat in BarcodeFormats.values()) {
                if (barcodeFormat.coachmeplusKey == coachmeplusKey) {
                    return barcodeFormat
                }
            }
            return null
        }

        /**
         * Find a matching BarcodeFormat by matching FirebaseVision Ids to the requested Id
         * @see BarcodeFormats.firebaseVisionBarcodeFormatId
         *
         * @param firebaseVisionBarcodeFormatId FirebaseVisionBarcodeFormatId to match.
         */
        fun findByFirebaseVisionBarcodeFormatId(firebaseVisionBarcodeFormatId: Int): BarcodeFormats? {
            // This needs an exact match with one id, so a combined value such as 0x0101 matches
            // nothing. For the shared id 0x0400, UPC_E is declared first and wins, so "upc" is
            // never returned.
            for (barcodeFormat in BarcodeFormats.values()) {
                if (barcodeFormat.firebaseVisionBarcodeFormatId == firebaseVisionBarcodeFormatId) {
                    return barcodeFormat
                }
            }
            return null
        }

        /**
         * Convert Array of CoachMePlus Barcode Format keys into a array of FirebaseVisionBarcodeFormat Ids
         *
         * @param stringArray Array of CoachMePlus Barcode Format Keys
         */
        fun convertCoachMePlusKeyArrayToFirebaseVisionBarcodeFormatIdArray(stringArray: Array<String>): Array<Int> {
            // Unknown keys are dropped silently and duplicates kept, so the result may be empty.
            // For example, ["qr_code","foo","upc"] gives [0x0100, 0x0400].
            return stringArray.map { s ->
                findByCoachMePlusKey(s)?.firebaseVisionBarcodeFormatId
            }.filterNotNull().toTypedArray()
        }

        /**
         * Convert Array of FirebaseVisionBarcodeFormat Ids into a array of string
         * CoachMePlus Barcode Format Keys
         *
         * @param intArray Array of Ids converted to string keys
         */
        fun convertFirebaseVisionBarcodeFormatIdArray(intArray: Array<Int>): Array<String> {
            // Unknown ids are dropped, and 0x0400 always converts back to "upc_e".
            return intArray.map { id ->
                findByFirebaseVisionBarcodeFormatId(id)?.coachmeplusKey
            }.filterNotNull().toTypedArray()
        }
    }
}
