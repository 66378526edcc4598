/*
 * Stand-in for the host's part, which the device and the user's browser play; Robolectric is the
 * device. It starts the stand-in servers of stubs/servers.py and points the app at them, starts
 * Firebase, installs a browser and the WebView package as a device has them, runs the main looper
 * while network calls complete, visits the sign-in page as the browser would and hands its
 * redirect back to AppAuth.
 */
package com.welroria.coachmeplus

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.Collections
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

import com.google.firebase.provider.FirebaseInitProvider

import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.RedirectUriReceiverActivity

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

object Host {
    const val CLIENT_ID = "coachmeplus-app"
    const val CLIENT_SECRET = "local-secret"

    /**
     * What the servers printed: a line for each request and each stored push token.
     */
    val serverLines: MutableList<String> = Collections.synchronizedList(mutableListOf())
    var echoServer = false

    val port: Int by lazy {
        val work = Files.createTempDirectory("coachmeplus-servers").toFile()
        // The servers stop when this JVM ends and their standard input closes.
        val servers = ProcessBuilder("python3", "stubs/servers.py", work.path, CLIENT_ID, CLIENT_SECRET)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        val output = servers.inputStream.bufferedReader()
        val port = output.readLine().removePrefix("port ").toInt()
        thread(isDaemon = true) {
            output.forEachLine {
                serverLines += it
                if (echoServer) println("    server: $it")
            }
        }
        trust(File(work, "cert.pem"))
        System.setProperty("coachmeplus.controlPanelUrl", "https://127.0.0.1:$port/")
        System.setProperty("coachmeplus.controlPanelClientId", CLIENT_ID)
        System.setProperty("coachmeplus.controlPanelClientSecret", CLIENT_SECRET)
        port
    }

    private fun trust(certificate: File) {
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("servers", CertificateFactory.getInstance("X.509").generateCertificate(certificate.inputStream()))
        }
        val storeFile = File(certificate.parentFile, "trust.p12")
        storeFile.outputStream().use { store.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", storeFile.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(store) }.trustManagers
        HttpsURLConnection.setDefaultSSLSocketFactory(
            SSLContext.getInstance("TLS").apply { init(null, trustManagers, null) }.socketFactory
        )
    }

    /**
     * What the device does before the app runs: starts the manifest's content providers (here
     * Firebase's start-up, which Robolectric does not start) and has a browser installed.
     */
    fun bootDevice() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.welroria.coachmeplus.firebaseinitprovider")
        installWebViewProvider()
        val browser = ComponentName("org.example.browser", "org.example.browser.BrowserActivity")
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = browser.packageName
            signatures = arrayOf(Signature("00"))
        })
        packageManager.addActivityIfNotPresent(browser)
        packageManager.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("http")
            addDataScheme("https")
        })
    }

    /**
     * The device's WebView package, of which the app uses only the file chooser's result parsing:
     * the picked file, or null when the picker was cancelled.
     */
    private fun installWebViewProvider() {
        val loader = WebView::class.java.classLoader
        val statics = Proxy.newProxyInstance(loader, arrayOf(Class.forName("android.webkit.WebViewFactoryProvider\$Statics"))) { _, method, args ->
            val data = args?.getOrNull(1) as Intent?
            if (method.name == "parseFileChooserResult" && args[0] == Activity.RESULT_OK) data?.data?.let { arrayOf(it) } else null
        }
        val provider = Proxy.newProxyInstance(loader, arrayOf(Class.forName("android.webkit.WebViewFactoryProvider"))) { _, method, _ ->
            if (method.name == "getStatics") statics else null
        }
        ReflectionHelpers.setStaticField(Class.forName("android.webkit.WebViewFactory"), "sProviderInstance", provider)
    }

    /**
     * Runs the main looper, as the device does while network calls complete, until [result] has a
     * value.
     */
    fun <T> waitFor(result: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            result()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "Nothing happened in time." }
            Thread.sleep(10)
        }
    }

    /**
     * The next started activity intent that [wanted] accepts; others are passed over.
     */
    fun nextStarted(wanted: (Intent) -> Boolean): Intent = waitFor {
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.takeIf(wanted)
    }

    fun nextStarted(activity: Class<*>) = nextStarted { it.component?.className == activity.name }

    /**
     * The browser's part of the sign-in that LoginActivity started: returns the LoginActivity that
     * AppAuth hands the result to. [authorizationCode] replaces the code the server gave.
     */
    fun completeSignIn(authorizationCode: String? = null): LoginActivity {
        val management = Robolectric.buildActivity(
            AuthorizationManagementActivity::class.java,
            nextStarted(AuthorizationManagementActivity::class.java)
        ).setup()
        val signInPage = nextStarted { it.action == Intent.ACTION_VIEW && it.data?.scheme == "https" }.data!!
        val visit = URL(signInPage.toString()).openConnection() as HttpURLConnection
        visit.instanceFollowRedirects = false
        var redirect = Uri.parse(visit.getHeaderField("Location"))
        if (authorizationCode != null) {
            redirect = redirect.buildUpon().clearQuery()
                .appendQueryParameter("code", authorizationCode)
                .appendQueryParameter("state", redirect.getQueryParameter("state"))
                .build()
        }
        Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, Intent(Intent.ACTION_VIEW, redirect)).create()
        management.pause().newIntent(nextStarted(AuthorizationManagementActivity::class.java)).resume()
        return Robolectric.buildActivity(LoginActivity::class.java, nextStarted(LoginActivity::class.java)).setup().get()
    }

    /**
     * What a person sees on [view]: its texts, and the page the WebView was asked to load.
     */
    fun screen(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is WebView -> shadowOf(view).let {
            listOf("WebView ${it.lastLoadedUrl} ${it.lastAdditionalHttpHeaders}")
        }
        view is TextView -> listOf("${view.javaClass.simpleName} \"${view.text}\"" + (view.error?.let { " error \"$it\"" } ?: ""))
        view is ViewGroup -> (0 until view.childCount).flatMap { screen(view.getChildAt(it)) }
        else -> emptyList()
    }
}
