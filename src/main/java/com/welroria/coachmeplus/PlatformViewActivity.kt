/*
 * Decides at launch between the platform and the login screen. tryAndLoadPlatform takes the
 * session already in memory, or restores one from preferences, registers it and asks for a push
 * token for it. With neither, it hands off to showLogin. With a session, it builds the
 * installation's web-session URL and asks the token manager for fresh tokens, giving a
 * PlatformViewTokenCallback the URL and this activity. A tapped notification's app view is stored
 * on the fragment's client before that load begins, and the lazily made token manager is disposed
 * in onDestroy.
 */
package com.welroria.coachmeplus

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonParser

import java.util.logging.Logger

import net.openid.appauth.AuthorizationService

/**
 * The launcher: shows the installation's platform for the signed-in session, or the login screen.
 */
class PlatformViewActivity : AppCompatActivity() {

    companion object {
        val logger: Logger = Logger.getLogger(PlatformViewActivity::class.java.name)
    }

    private val authTokenManager by lazy {
        AuthTokenManager(AuthStateManager.getInstance(this), AuthorizationService(this))
    }

    private val pushTokenManager by lazy { PushTokenManager(this, authTokenManager) }

    val webViewFragment: PlatformWebView?
        get() = supportFragmentManager.findFragmentById(R.id.platform_web_view) as PlatformWebView?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_platform_view)

        // Set by a tapped notification; dispatched to the page once it has loaded.
        intent.getStringExtra("notificationAppViewJson")?.let {
            // If findFragmentById finds no PlatformWebView, the ?. calls skip the assignment and
            // the app view is dropped. Malformed JSON makes JsonParser throw here.
            webViewFragment?.webViewClient?.notificationAppView = JsonParser.parseString(it)
        }

        tryAndLoadPlatform()
    }

    override fun onDestroy() {
        authTokenManager.dispose()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.platform_view, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            startActivity(Intent(this, SettingsViewActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun tryAndLoadPlatform() {
        // Only a session newly restored from preferences is registered and given a push token; a
        // session already in CMPSession.current is used as it is.
        val session = CMPSession.current
            ?: CMPSession.loadFromPreferences(this)?.also {
                CMPSession.registerNew(it)
                pushTokenManager.getAndStoreNewToken(it)
            }
            ?: return showLogin()

        val platformUrl = InstallationRouter.StartWebSession.uri(session.installation).toString()
        authTokenManager.performActionWithFreshTokens(PlatformViewTokenCallback(platformUrl, this))
    }

    fun showLogin() {
        // The login intent goes to the dynamic link handler together with this activity's intent,
        // which may carry a link or group code.
        ServiceLocator.getFirebaseDynamicLinkHandler()
            .handleFirebaseDynamicLinks(intent, this, Intent(this, LoginActivity::class.java))
    }
}
