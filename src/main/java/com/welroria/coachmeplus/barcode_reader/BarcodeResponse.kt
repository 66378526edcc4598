/*
 * Base for barcode read results, where status holds one of the three keys below.
 */
package com.welroria.coachmeplus.barcode_reader

abstract class BarcodeResponse(val status: String) {

    companion object {
        // TOP level response status keys
        const val STATUS_SUCCESS = "success"
        const val STATUS_ERROR = "error"
        const val STATUS_USER_CANCELED = "user_canceled"
    }
}
