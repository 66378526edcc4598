/*
 * Extends the state-tracking WebView client to restrict navigation. shouldInterceptRequest sets
 * platformLoading when a request for platformUrl passes through. The next GET in
 * shouldOverrideUrlLoading is then allowed once and clears the flag; other GETs go to
 * navigationDelegate, and non-GET loads are refused. When a page finishes, it posts any pending
 * notification payload to the page as a cmpnotificationresponse event and registers a JavaScript
 * barcode launcher that calls the native bridge.
 */
package com.welroria.coachmeplus

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.google.gson.Gson
import com.google.gson.JsonElement

import java.util.logging.Logger

class PlatformWebViewClient : StatefulWebViewClient() {

    /**
     * Matched against each intercepted request URL as an exact string, so a different query or
     * trailing slash does not count as the platform load.
     */
    var platformUrl: String? = null

    var platformLoading: Boolean = false

    /**
     * Never cleared here, so the same payload is dispatched again after every later page finish
     * while it stays set.
     */
    var notificationAppView: JsonElement? = null

    var navigationDelegate: NavigationDelegate? = null

    override fun onLoadResource(view: WebView?, url: String?) {
        logger.info("onLoadResource $platformLoading ${url ?: "<null>"}")
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        logger.info("onPageFinished $platformLoading ${url ?: "<null>"}")

        notificationAppView?.let { appView ->
            val response = CmpNotificationResponse(appView)
            val jsonFragment = Gson().toJson(response)
            // The serialized response is passed as the CustomEvent's second argument, its init
            // object.
            val javascript = """window.dispatchEvent(new CustomEvent('cmpnotificationresponse', $jsonFragment));"""
            view?.evaluateJavascript(javascript,null)
        }

        registerBarcodeLauncher(view)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        logger.info("onPageStarted $platformLoading ${url ?: "<null>"}")
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        logger.info(
            "shouldInterceptRequest ${platformLoading} $platformUrl ${request?.method ?: "<null>"} ${request?.url ?: "<null>"}"
        )

        // When request is null, the compared text is "null", which a real platformUrl does not
        // equal.
        if (request?.url.toString() == platformUrl) {
            platformLoading = true
        }

        return null
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        logger.info(
            "shouldOverrideUrlLoading ${platformLoading} ${request?.method ?: "<null>"} ${request?.url ?: "<null>"}"
        )

        // Every path except the one allowed platform load reaches return true, which cancels the
        // WebView's own load.
        if (request?.method == "GET") {
            // Allow the load once if shouldInterceptRequest saw the platformUrl start loading; otherwise delegate it.
            if (platformLoading) {
                logger.info("Allowing platformUrl load.")
                platformLoading = false
                return false
            } else {
                navigationDelegate?.let {
                    logger.info("Delegating URL Navigation request.")
                    // request is non-null here because its method equalled "GET"; with no delegate
                    // set, the load is simply cancelled.
                    it.handleUrlNavigation(request!!.url)
                }
            }
        } else {
            logger.info("Dis-allowing URL Loading.")
        }

        return true
    }

    interface NavigationDelegate {
        fun handleUrlNavigation(url: Uri)
    }

    /**
     * Runs after every page finish; the registered launcher passes its options object as JSON text
     * to showBarcodeScanner on WelroriaNativeAndroid.
     */
    private fun registerBarcodeLauncher(view: WebView?) {
        val javascript = """
            Welroria.BarcodeReader.registerLauncher(function (options) {
                console.log('Launching barcode reader');
                WelroriaNativeAndroid.showBarcodeScanner(JSON.stringify(options));
            });
        """.trimIndent()

        view?.evaluateJavascript(javascript, null)
    }

    companion object {
        private val logger: Logger = Logger.getLogger(PlatformWebViewClient::class.java.name)
    }
}
