/*
 * Success result that carries the read value as a string map.
 */
package com.welroria.coachmeplus.barcode_reader

class BarcodeSuccessResponse(val value: Map<String, String>) :
    BarcodeResponse(BarcodeResponse.STATUS_SUCCESS)
