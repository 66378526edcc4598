/*
 * Drives the signed-in platform screen through its web view client, chrome client, page interface
 * and menu, because Robolectric's WebView only records what it is asked to do. Each test signs in,
 * calls the callbacks a real WebView would call, and reads back what the shadows recorded: loaded
 * URLs and headers, started activities and evaluated scripts. Request is a fixed
 * WebResourceRequest for those client callbacks.
 */
package com.welroria.coachmeplus

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

import kotlin.concurrent.thread

/**
 * The signed-in platform: page states, links away, file upload, barcode reader and settings
 * (jobs 6 to 9 and 12).
 */
class PlatformTest : AppTest() {

    private fun webViewOf(platform: PlatformViewActivity) = platform.findViewById<WebView>(R.id.platform_webview)

    @Test
    fun pageStatesShowProgressPageOrErrorWithARetryThatLoadsAgain() {
        val platform = signIn()
        val webView = webViewOf(platform)
        val client = platform.webViewFragment!!.webViewClient
        val url = shadowOf(webView).lastLoadedUrl
        // Only VISIBLE counts as shown, so INVISIBLE and GONE both read false.
        fun shown(id: Int) = platform.findViewById<View>(id).visibility == View.VISIBLE

        client.onPageStarted(webView, url, null)
        assertTrue(shown(R.id.platform_progress))
        assertFalse(shown(R.id.platform_webview))
        // An error reported during the load must leave the error view up after onPageFinished,
        // rather than the page.
        client.onReceivedError(webView, Request(Uri.parse(url)), null)
        client.onPageFinished(webView, url)
        assertTrue(shown(R.id.platform_error))
        assertFalse(shown(R.id.platform_progress))

        // Loading another URL first proves that the retry loads the platform URL again, rather
        // than the old value still passing the check.
        webView.loadUrl("about:blank")
        platform.findViewById<Button>(R.id.platform_retry_button).performClick()
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        client.onPageStarted(webView, url, null)
        client.onPageFinished(webView, url)
        assertTrue(shown(R.id.platform_webview))
        assertFalse(shown(R.id.platform_error))
    }

    @Test
    fun onlyThePlatformLoadsInTheWebViewAndOtherLinksOpenOutside() {
        val platform = signIn()
        val webView = webViewOf(platform)
        val client = platform.webViewFragment!!.webViewClient
        val platformUrl = Uri.parse(shadowOf(webView).lastLoadedUrl)
        val elsewhere = Uri.parse("https://example.org/help")

        client.shouldInterceptRequest(webView, Request(platformUrl))
        assertFalse(client.shouldOverrideUrlLoading(webView, Request(platformUrl)))
        // A POST away from the platform is kept out of the WebView but opens nothing. A GET to the
        // same place is handed out as ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, Request(elsewhere, method = "POST")))
        assertNull(shadowOf(platform).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(webView, Request(elsewhere)))
        assertEquals(Intent(Intent.ACTION_VIEW, elsewhere).toString(), shadowOf(platform).nextStartedActivity.toString())
    }

    @Test
    fun theFileChooserIsAnsweredWithTheChosenFilesOrNullWhenCancelled() {
        val platform = signIn()
        val answers = mutableListOf<Array<Uri>?>()
        val chooser = PlatformWebViewChromeClient(platform.webViewFragment!!)
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val file = Uri.parse("content://files/photo.jpg")

        // The first chooser is answered with a file. The second reuses the same picker intent and
        // is cancelled, which the device's parser turns into null, and after both answers the
        // fragment's callback is cleared.
        assertTrue(chooser.onShowFileChooser(webViewOf(platform), ValueCallback { answers += it }, params))
        val picker = shadowOf(platform).nextStartedActivityForResult.intent
        shadowOf(platform).receiveResult(picker, Activity.RESULT_OK, Intent().setData(file))
        chooser.onShowFileChooser(webViewOf(platform), ValueCallback { answers += it }, params)
        shadowOf(platform).receiveResult(picker, Activity.RESULT_CANCELED, null)

        assertEquals(2, answers.size)
        assertArrayEquals(arrayOf(file), answers[0])
        assertNull(answers[1])
        assertNull(platform.webViewFragment!!.fileChooserCallback)
    }

    private fun qrPicture(text: String): Bitmap {
        // Draws the QR matrix into a 200 by 200 bitmap, black for each set module, in the form the
        // camera's thumbnail arrives.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        return Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until 200) for (y in 0 until 200) setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
    }

    /**
     * The page asks for a barcode with [options]; the camera answers with [picture].
     */
    private fun scan(platform: PlatformViewActivity, options: String, picture: Bitmap?): String {
        // An empty script resets lastEvaluatedJavascript, so the waitFor below cannot match an
        // earlier scan's answer, since the empty string lacks the handler prefix.
        webViewOf(platform).evaluateJavascript("", null)
        val webView = shadowOf(webViewOf(platform))
        val page = webView.getJavascriptInterface(WebAppInterface.NAMESPACE_ROOT) as WebAppInterface
        // The interface is called off the main thread, as page script would call it. The fragment
        // then posts the camera start to the UI thread, which waitFor runs.
        thread { page.showBarcodeScanner(options) }.join()
        val camera = Host.waitFor { shadowOf(platform).nextStartedActivityForResult }.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        shadowOf(platform).receiveResult(
            camera,
            if (picture == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            picture?.let { Intent().putExtra("data", it) }
        )
        return Host.waitFor { webView.lastEvaluatedJavascript.takeIf { it.startsWith("Welroria.BarcodeReader") } }
    }

    @Test
    fun theBarcodeReaderAnswersThePageWithTheCodeOrWhyThereIsNone() {
        val platform = signIn()
        assertEquals(
            """Welroria.BarcodeReader.handleResponse({"value":{"value":"member-42","format":"qr_code"},"status":"success"});""",
            scan(platform, """{"formats":["ean_13","qr_code"]}""", qrPicture("member-42"))
        )
        // Three failures: a cancelled camera, a blank picture with no code, and a QR picture when
        // only ean_13 is asked for, so the format mask leaves it out.
        assertTrue(scan(platform, """{"formats":["qr_code"]}""", null).contains(""""status":"user_canceled""""))
        val blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        assertTrue(scan(platform, """{"formats":["qr_code"]}""", blank).contains(""""status":"error""""))
        assertTrue(scan(platform, """{"formats":["ean_13"]}""", qrPicture("member-42")).contains(""""status":"error""""))
    }

    @Test
    fun settingsShowVersionAndGroupCodeAndSignOutToLogin() {
        val platform = signIn()
        platform.onOptionsItemSelected(RoboMenuItem(R.id.action_settings))
        val settings = Robolectric.buildActivity(SettingsViewActivity::class.java, Host.nextStarted(SettingsViewActivity::class.java))
            .setup().get()
        assertEquals("Version 1.44.1", settings.findViewById<TextView>(R.id.settings_version).text.toString())
        assertEquals("Group code: demo", settings.findViewById<TextView>(R.id.settings_group_code).text.toString())

        settings.findViewById<Button>(R.id.settings_sign_out_button).performClick()
        // Consumes the login activity that sign-out starts; waitFor fails the test if none starts.
        Host.nextStarted(LoginActivity::class.java)
        assertNull(CMPSession.current)
        assertFalse(AuthStateManager.getInstance(app).current.isAuthorized)
    }

    /**
     * Always reports a main-frame request with a gesture and no headers; only the URL and method
     * vary.
     */
    private class Request(private val url: Uri, private val method: String = "GET") : WebResourceRequest {
        override fun getUrl() = url
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
