/*
 * Routes HTML file-input requests from a WebView to a system file picker launched by the
 * PlatformWebView fragment. The fragment keeps the pending callback in fileChooserCallback, so the
 * activity result can later be delivered to the page.
 */
package com.welroria.coachmeplus

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class PlatformWebViewChromeClient(private val fragment: PlatformWebView) : WebChromeClient() {

    /**
     * Native implementation of the HTML Form file upload field
     * using native File Picker controls.
     */
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // A chooser that is still waiting is answered with null first, so its page stops waiting
        // before the new callback replaces it.
        fragment.fileChooserCallback?.onReceiveValue(null)

        fragment.fileChooserCallback = filePathCallback

        if (fileChooserParams == null) {
            filePathCallback?.onReceiveValue(null)
            fragment.fileChooserCallback = null
            PlatformWebView.logger.info("No fileChooserParams, could not launch File Chooser.")
            // Returning false after clearing the callback tells WebView no chooser was shown.
            return false
        }

        val intent = fileChooserParams.createIntent()
        fragment.startActivityForResult(intent, PlatformWebView.REQUEST_FILE_CHOOSER)

        return true
    }
}
