/*
 * Checks the login path against the local servers. It covers which group code fills the field, and
 * that a finished sign-in stores an authorized state and loads the platform with its token. It
 * also checks that an expired token is refreshed first, and that short, unknown or refused input
 * ends in a field error or the something-went-wrong toast.
 */
package com.welroria.coachmeplus

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Launch, login, sign-in and the platform load (jobs 1 to 5).
 */
class LoginTest : AppTest() {

    @Test
    fun launchUriAndDynamicLinkPutTheirGroupCodeInTheField() {
        assertEquals("demo", launch(Intent(Intent.ACTION_VIEW, Uri.parse("coachmeplus://demo"))).installationCodeInput.text.toString())
        val dynamicLink = Uri.parse("https://coachmeplus.page.link/?link=https%3A%2F%2Facme%2Fjoin")
        assertEquals("acme", launch(Intent(Intent.ACTION_VIEW, dynamicLink)).installationCodeInput.text.toString())
        // launch takes the login intent from the queue, so an empty queue shows that neither link
        // started anything further.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun withoutGroupCodeTheOldAppsGroupCodeIsShown() {
        // The old app's stored session is used when the intent brings no group_code extra, and its
        // code is what the field shows.
        app.getSharedPreferences(NATIVE_STORAGE_PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(PERSISTENT_SESSION_KEY, """{"groupCodeData":{"code":"old-code","url":null}}""").commit()
        assertEquals("old-code", launch().installationCodeInput.text.toString())
    }

    @Test
    fun signInStoresTheAuthorisedStateAndLoadsThePlatformWithItsToken() {
        val platform = signIn()

        val authState = AuthStateManager.getInstance(app).current
        assertTrue(authState.isAuthorized)
        val webView = shadowOf(platform.findViewById<WebView>(R.id.platform_webview))
        assertEquals("https://127.0.0.1:${Host.port}/demo/oauth2/v1/web_session", webView.lastLoadedUrl)
        assertEquals("Bearer ${authState.accessToken}", webView.lastAdditionalHttpHeaders["Authorization"])
    }

    @Test
    fun anExpiredTokenIsRefreshedBeforeThePlatformLoads() {
        signIn()
        val authState = AuthStateManager.getInstance(app).current
        val oldToken = authState.accessToken
        // Marking the state as expired makes the new PlatformViewActivity refresh first. waitFor
        // runs the looper until the refreshed header appears.
        authState.needsTokenRefresh = true

        val platform = Robolectric.buildActivity(PlatformViewActivity::class.java).setup().get()
        val webView = shadowOf(platform.findViewById<WebView>(R.id.platform_webview))
        val header = Host.waitFor { webView.lastAdditionalHttpHeaders?.get("Authorization") }
        assertNotEquals("Bearer $oldToken", header)
        assertEquals("Bearer ${AuthStateManager.getInstance(app).current.accessToken}", header)
    }

    @Test
    fun aGroupCodeUnderTwoCharactersShowsAnErrorAndAsksNoServer() {
        val requests = Host.serverLines.size
        // One letter with spaces around it is refused as too short. The sleep and idle give any
        // stray request time to show in the server log before the counts are compared.
        val login = logIn(" a ")
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()

        assertEquals(app.getString(R.string.group_code_too_short), login.installationCodeInput.error.toString())
        assertEquals(requests, Host.serverLines.size)
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anUnknownGroupCodeRefusedCredentialsAndABadAuthorisationCodeEndInSomethingWentWrong() {
        logIn("nowhere")
        assertSomethingWentWrong()

        // A wrong client secret makes the client-credentials call fail. finally restores it so
        // later tests can still authenticate.
        System.setProperty("coachmeplus.controlPanelClientSecret", "wrong")
        try {
            logIn("demo")
            assertSomethingWentWrong()
        } finally {
            System.setProperty("coachmeplus.controlPanelClientSecret", Host.CLIENT_SECRET)
        }

        // Clearing the toasts means the next check must see a new toast, not the one left by the
        // step before.
        ShadowToast.reset()
        logIn("demo")
        Host.completeSignIn(authorizationCode = "not-a-code")
        assertSomethingWentWrong()
        assertFalse(AuthStateManager.getInstance(app).current.isAuthorized)
    }
}
