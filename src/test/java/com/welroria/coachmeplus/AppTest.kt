/*
 * Base for the app's Robolectric tests: before each test it starts the local servers through
 * Host.port, boots the device and signs out. The helpers follow the app's own path. launch starts
 * the platform screen and picks up the LoginActivity it forwards to. logIn types a code and taps
 * the button. signIn adds the browser's part and opens the platform.
 */
package com.welroria.coachmeplus

import android.content.Intent
import android.widget.Button

import net.openid.appauth.AuthState

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * Runs the app on a booted device against the stand-in servers, signed out at the start.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app = RuntimeEnvironment.getApplication()

    @Before
    fun bootDevice() {
        // Host.port is read only for its side effect: the first read starts the servers and sets
        // the control panel properties before any activity is built.
        Host.port
        Host.bootDevice()
        CMPSession.endCurrentSession()
        AuthStateManager.getInstance(app).current = AuthState()
    }

    protected fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): LoginActivity {
        Robolectric.buildActivity(PlatformViewActivity::class.java, intent).setup()
        return Robolectric.buildActivity(LoginActivity::class.java, Host.nextStarted(LoginActivity::class.java)).setup().get()
    }

    protected fun logIn(groupCode: String): LoginActivity = launch().apply {
        installationCodeInput.setText(groupCode)
        findViewById<Button>(R.id.login_button).performClick()
    }

    /**
     * Signs in to the demo installation and opens the platform as the sign-in does.
     */
    protected fun signIn(): PlatformViewActivity {
        logIn("demo")
        Host.completeSignIn()
        return Robolectric.buildActivity(PlatformViewActivity::class.java, Host.nextStarted(PlatformViewActivity::class.java))
            .setup().get()
    }

    protected fun assertSomethingWentWrong() =
        assertEquals(app.getString(R.string.something_went_wrong), Host.waitFor { ShadowToast.getTextOfLatestToast() })
}
