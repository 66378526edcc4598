/*
 * Lets JavaScript in a WebView reach native code. A page calls showBarcodeScanner with a JSON
 * string, Moshi turns it into BarcodeReaderOptions, and the options go to whatever WebAppDelegate
 * is set.
 */
package com.welroria.coachmeplus

import android.webkit.JavascriptInterface
import com.squareup.moshi.Moshi
import java.io.IOException
import java.util.logging.Logger

class WebAppInterface {

    interface WebAppDelegate {
        fun handleShowBarcodeReader(options: BarcodeReaderOptions)
    }

    /**
     * Options for the barcode reader
     *
     */
    data class BarcodeReaderOptions(
        var formats: Array<String>? = null
    )

    /**
     * While this is null, the options are parsed and then dropped without notice.
     */
    var webAppDelegate: WebAppDelegate? = null

    @JavascriptInterface
    @Throws(IOException::class)
    fun showBarcodeScanner(options: String) {
        logger.info("WebAppInterface::showBarcodeScanner()")

        val moshi = Moshi.Builder().build()
        val adapter = moshi.adapter(BarcodeReaderOptions::class.java)
        // Malformed JSON throws from fromJson, and a JSON null fails the !! check, so neither case
        // reaches the delegate.
        val parsedOptions = adapter.fromJson(options)!!

        webAppDelegate?.apply {
            logger.info("Delegating handling of Show Barcode Reader.")
            handleShowBarcodeReader(parsedOptions)
        }
    }

    companion object {
        const val NAMESPACE_ROOT = "WelroriaNativeAndroid"
        private val logger: Logger = Logger.getLogger(WebAppInterface::class.java.name)
    }
}
