/*
 * Turns WebView page callbacks into BrowserState values pushed to an optional delegate. It reports
 * Loading when a page starts and Loaded, with the URL, certificate presence and title, when it
 * finishes. Main-frame load or HTTP errors and any SSL error produce Error. The receivedError flag
 * ties these together: onPageFinished still fires after a failed load and must not overwrite Error
 * with Loaded. onPageStarted resets the flag for the next page.
 */
package com.welroria.coachmeplus

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

open class StatefulWebViewClient: WebViewClient() {

    /**
     * Target view to display Browser state.
     */
    var browserStateDelegate: BrowserStateDelegate? = null

    /**
     * Set by each error callback and cleared only when a page starts.
     */
    var receivedError = false

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        browserStateDelegate?.browserState = BrowserState.Loading

        receivedError = false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        if (receivedError) {
            return
        }

        // The check fails only when view is null; url!! throws if WebView reports a null url.
        if (view is WebView) {

            // secure is true whenever WebView holds a certificate for the page.
            browserStateDelegate?.browserState =
                BrowserState.Loaded(
                    domain = url!!,
                    secure = view.certificate != null,
                    title = view.title
                )

        } else {
            browserStateDelegate?.browserState = BrowserState.Error
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Subresource failures are ignored so they don't mark the whole page as failed.
        if (request != null && request.isForMainFrame) {

            receivedError = true

            browserStateDelegate?.browserState = BrowserState.Error

        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        if (request != null && request.isForMainFrame) {

            receivedError = true

            browserStateDelegate?.browserState = BrowserState.Error

        }
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        receivedError = true

        browserStateDelegate?.browserState = BrowserState.Error

        // Cancelling stops the load instead of proceeding despite the certificate error.
        handler!!.cancel() // Cancel all SSL Errors
    }
}
