/*
 * Result for a barcode read the user canceled, carrying no data.
 */
package com.welroria.coachmeplus.barcode_reader

class BarcodeUserCanceledResponse :
    BarcodeResponse(BarcodeResponse.STATUS_USER_CANCELED)
