/*
 * The start command (see README): launches the app's launcher activity in Robolectric against the
 * stand-in servers (with the launch URI -Dlaunch.uri, if given), enters the group code given as
 * -Dgroup.code (else the one shown, else demo), signs in and prints each screen it reaches.
 * Surefire leaves it out of the test run.
 */
package com.welroria.coachmeplus

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.Button

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.net.URL

@RunWith(RobolectricTestRunner::class)
class StartApp {

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        Host.screen(activity.window.decorView).forEach { println("   $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("   Toast \"$it\"") }
    }

    @Test
    fun start() {
        Host.echoServer = true
        println("Stand-in servers on https://127.0.0.1:${Host.port}/")
        Host.bootDevice()
        val app = RuntimeEnvironment.getApplication()

        val launch = System.getProperty("launch.uri")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
        show(Robolectric.buildActivity(PlatformViewActivity::class.java, launch ?: Intent(Intent.ACTION_MAIN)).setup().get())
        val login = Robolectric.buildActivity(LoginActivity::class.java, Host.nextStarted(LoginActivity::class.java)).setup().get()
        show(login)

        val groupCode = System.getProperty("group.code") ?: login.installationCodeInput.text.toString().ifEmpty { "demo" }
        println("-- entering \"$groupCode\" and tapping the login button")
        login.installationCodeInput.setText(groupCode)
        login.findViewById<Button>(R.id.login_button).performClick()
        Host.waitFor { ShadowToast.getTextOfLatestToast() ?: shadowOf(app).peekNextStartedActivity() }
        if (ShadowToast.getTextOfLatestToast() != null) {
            return show(login)
        }

        println("-- the browser shows the sign-in page, which approves and returns to the app")
        show(Host.completeSignIn())
        val platform = Robolectric.buildActivity(
            PlatformViewActivity::class.java, Host.nextStarted(PlatformViewActivity::class.java)
        ).setup().get()
        show(platform)

        println("-- the WebView loads the page, as a device would")
        val webView = platform.findViewById<WebView>(R.id.platform_webview)
        val url = shadowOf(webView).lastLoadedUrl
        // Robolectric's WebView only records the URL and headers it is asked to load, while a
        // device's WebView fetches the page and then calls its client's start and finish
        // callbacks; so the page is fetched here with those same headers, and the callbacks are
        // called by hand below.
        val page = URL(url).openConnection()
        shadowOf(webView).lastAdditionalHttpHeaders.forEach { (name, value) -> page.setRequestProperty(name, value) }
        println("   page: ${page.getInputStream().bufferedReader().readText()}")
        platform.webViewFragment!!.webViewClient.apply {
            onPageStarted(webView, url, null)
            onPageFinished(webView, url)
        }
        show(platform)

        println("-- Firebase hands the app a new push token")
        Robolectric.buildService(FirebaseService::class.java).create().get().onNewToken("start-push-token")
        val stored = app.getSharedPreferences(PushTokenManager.PREFERENCES_NAME, Context.MODE_PRIVATE)
        val deviceId = Host.waitFor { stored.getString(PushTokenManager.PREFERENCES_DEVICE_ID_KEY, null) }
        println("   stored push token ${stored.getString(PushTokenManager.PREFERENCES_CURRENT_TOKEN_KEY, null)}, device id $deviceId")
    }
}
