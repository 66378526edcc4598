/*
 * Hosts the platform page and answers its native requests. onCreateView hands the lazily made
 * PlatformWebViewClient this fragment as its state and navigation delegate, installs the chrome
 * client and exposes a WebAppInterface to page script. Browser states then decide which of the
 * progress, page and error views is visible. A barcode request stores the wanted formats and opens
 * the camera; the picture comes back through onActivityResult to readBarcode, which answers the
 * page by calling its JavaScript handler. File chooser results take the same route under
 * REQUEST_FILE_CHOOSER, and the callback, filled from outside, is cleared here once answered.
 */
package com.welroria.coachmeplus

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.fragment.app.Fragment

import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.gson.Gson
import com.welroria.coachmeplus.barcode_reader.BarcodeErrorResponse
import com.welroria.coachmeplus.barcode_reader.BarcodeFormatUtil
import com.welroria.coachmeplus.barcode_reader.BarcodeResponse
import com.welroria.coachmeplus.barcode_reader.BarcodeSuccessResponse
import com.welroria.coachmeplus.barcode_reader.BarcodeUserCanceledResponse

import java.util.logging.Logger

/**
 * Holds the WebView that shows the installation's platform, and gives the page its native help:
 * file upload, links opened outside the app and the barcode reader.
 */
class PlatformWebView : Fragment(), BrowserStateDelegate, PlatformWebViewClient.NavigationDelegate,
    WebAppInterface.WebAppDelegate {

    companion object {
        val logger: Logger = Logger.getLogger(PlatformWebView::class.java.name)
        /**
         * onActivityResult routes this request code to fileChooserCallback; the barcode code below
         * is private to this class.
         */
        const val REQUEST_FILE_CHOOSER = 1
        private const val REQUEST_BARCODE_PICTURE = 2
    }

    /**
     * Because it is lazy, the client exists as soon as anyone reads it, even before onCreateView
     * has wired it to the view.
     */
    val webViewClient: PlatformWebViewClient by lazy(PlatformWebViewClientFactory)

    var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    private lateinit var webView: WebView
    private lateinit var progressView: View
    private lateinit var errorView: View

    /**
     * FirebaseVision format ids the page asked for in its last barcode request.
     */
    private var barcodeFormats: Array<Int> = emptyArray()

    /**
     * The setter touches the lateinit views, so setting a state before onCreateView throws. For
     * example, Loading shows progress, hides the error view and keeps the page INVISIBLE, which
     * holds its layout space. Loaded is matched by type, while Loading and Error are matched by
     * equality.
     */
    override var browserState: BrowserState = BrowserState.Idle
        set(value) {
            field = value
            progressView.visibility = if (value == BrowserState.Loading) View.VISIBLE else View.GONE
            webView.visibility = if (value is BrowserState.Loaded) View.VISIBLE else View.INVISIBLE
            errorView.visibility = if (value == BrowserState.Error) View.VISIBLE else View.GONE
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_platform_web_view, container, false)
        webView = view.findViewById(R.id.platform_webview)
        progressView = view.findViewById(R.id.platform_progress)
        errorView = view.findViewById(R.id.platform_error)

        // Page script, the interface added below and evaluateJavascript answers all need
        // JavaScript on.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = webViewClient.also {
            it.browserStateDelegate = this
            it.navigationDelegate = this
        }
        webView.webChromeClient = PlatformWebViewChromeClient(this)
        webView.addJavascriptInterface(
            WebAppInterface().also { it.webAppDelegate = this },
            WebAppInterface.NAMESPACE_ROOT
        )
        view.findViewById<View>(R.id.platform_retry_button)
            .setOnClickListener(PlatformViewClickListener(requireActivity() as PlatformViewActivity))
        return view
    }

    fun loadPlatform(platformUrl: String, accessToken: String) {
        webViewClient.platformUrl = platformUrl
        // Headers given to loadUrl go only with this request. The URL is set on the client before
        // the load starts, so it is already there for this load's callbacks.
        webView.loadUrl(platformUrl, mapOf("Authorization" to "Bearer $accessToken"))
    }

    override fun handleUrlNavigation(url: Uri) {
        startActivity(Intent(Intent.ACTION_VIEW, url))
    }

    override fun handleShowBarcodeReader(options: WebAppInterface.BarcodeReaderOptions) {
        // A request without formats becomes an empty array, which readBarcode folds to a mask of
        // 0.
        barcodeFormats = BarcodeFormatUtil.convertCoachMePlusKeyArrayToFirebaseVisionBarcodeFormatIdArray(
            options.formats ?: emptyArray()
        )
        // The page calls in on a background thread.
        requireActivity().runOnUiThread {
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_BARCODE_PICTURE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_FILE_CHOOSER -> {
                // parseResult gives the picked URIs, or null when cancelled. Clearing the callback
                // stops a later result from answering the same callback again.
                fileChooserCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
                fileChooserCallback = null
            }
            REQUEST_BARCODE_PICTURE -> readBarcode(resultCode, data)
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Reads the camera's picture with the FirebaseVision detector, restricted to the requested
     * formats (all formats when none is known).
     */
    private fun readBarcode(resultCode: Int, data: Intent?) {
        // A camera capture with no output URI returns a thumbnail Bitmap under the "data" extra. A
        // cancel or a missing bitmap answers the page as user-cancelled.
        val picture = data?.extras?.get("data") as Bitmap?
        if (resultCode != Activity.RESULT_OK || picture == null) {
            return answerBarcodeReader(BarcodeUserCanceledResponse())
        }

        // The ids are ORed into one mask: ids 1 and 4 give 5, and an empty array gives 0.
        val options = FirebaseVisionBarcodeDetectorOptions.Builder()
            .setBarcodeFormats(barcodeFormats.fold(0) { formats, format -> formats or format })
            .build()
        FirebaseVision.getInstance().getVisionBarcodeDetector(options)
            .detectInImage(FirebaseVisionImage.fromBitmap(picture))
            .addOnSuccessListener { barcodes ->
                val barcode = barcodes.firstOrNull()
                val value = barcode?.rawValue
                val format = barcode?.let { BarcodeFormatUtil.findByFirebaseVisionBarcodeFormatId(it.format) }
                answerBarcodeReader(
                    if (value != null && format != null) {
                        BarcodeSuccessResponse(mapOf("value" to value, "format" to format.coachmeplusKey))
                    } else {
                        BarcodeErrorResponse(mapOf("message" to "No barcode found."))
                    }
                )
            }
            .addOnFailureListener { e ->
                answerBarcodeReader(BarcodeErrorResponse(mapOf("message" to e.toString())))
            }
    }

    private fun answerBarcodeReader(response: BarcodeResponse) {
        // Gson writes the response object straight into the script text. The null callback ignores
        // the script's return value.
        webView.evaluateJavascript("Welroria.BarcodeReader.handleResponse(${Gson().toJson(response)});", null)
    }
}
