/*
 * Error result of a barcode read, with its details as a string map.
 */
package com.welroria.coachmeplus.barcode_reader

class BarcodeErrorResponse(val error: Map<String, String>) :
    BarcodeResponse(BarcodeResponse.STATUS_ERROR)
