/*
 * Feeds messages and tokens straight into the Firebase service and checks what follows. It covers
 * which messages post a notification and what tapping one opens, and that the platform dispatches
 * the notification's app view to the page when loading finishes. It also checks that a new push
 * token is stored only after the current installation accepts it.
 */
package com.welroria.coachmeplus

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebView

import com.google.firebase.messaging.RemoteMessage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Push notifications and the push token (jobs 10 and 11).
 */
class PushTest : AppTest() {
    private val service = Robolectric.buildService(FirebaseService::class.java).create().get()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val stored = app.getSharedPreferences(PushTokenManager.PREFERENCES_NAME, Context.MODE_PRIVATE)

    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { (key, value) -> putString(key, value) } })

    @Test
    fun aNotificationOpensThePlatformWhichDispatchesItsAppViewOnceThePageHasLoaded() {
        signIn()
        // Without the gcm.n keys the message is data only and posts no notification.
        service.onMessageReceived(message("cmp_extra" to """{"app_view":{"name":"inbox"}}"""))
        assertEquals(0, notifications.allNotifications.size)

        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.body" to "Older message", "cmp_extra" to """{"app_view":{"name":"calendar"}}"""))
        // Two notification messages leave a single notification, carrying the newer text and app
        // view.
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.body" to "New message", "cmp_extra" to """{"app_view":{"name":"inbox"}}"""))
        val notification = notifications.allNotifications.single()
        assertEquals("New message", notification.extras.getString(Notification.EXTRA_TEXT))
        val tapped = shadowOf(notification.contentIntent).savedIntent
        assertEquals("""{"name":"inbox"}""", tapped.getStringExtra("notificationAppViewJson"))

        val platform = Robolectric.buildActivity(PlatformViewActivity::class.java, tapped).setup().get()
        val scripts = mutableListOf<String>()
        // The WebView subclass records scripts instead of running them, so the script that
        // onPageFinished dispatches can be read back.
        val page = object : WebView(platform) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
                scripts += script
            }
        }
        platform.webViewFragment!!.webViewClient.onPageFinished(page, "https://127.0.0.1/")
        assertEquals(
            """window.dispatchEvent(new CustomEvent('cmpnotificationresponse', {"detail":{"name":"inbox"}}));""",
            scripts.first()
        )
    }

    @Test
    fun aNewTokenIsStoredOnlyWhenTheInstallationAcceptsIt() {
        signIn()
        service.onNewToken("token-1")
        // waitFor runs the looper until the token round trip has written a device id to
        // preferences.
        val deviceId = Host.waitFor { stored.getString(PushTokenManager.PREFERENCES_DEVICE_ID_KEY, null) }
        assertEquals("token-1", stored.getString(PushTokenManager.PREFERENCES_CURRENT_TOKEN_KEY, null))
        assertTrue(Host.serverLines.contains("push token stored: token-1 for device $deviceId"))

        // Points the session at an installation the servers do not accept: token-2 is posted there
        // but not stored. With no session, token-3 is never sent. The sleep and the final waitFor
        // let any late request or write land before the checks.
        CMPSession.registerNew(CMPSession(Installation("gone", Uri.parse("https://127.0.0.1:${Host.port}/gone/"))))
        service.onNewToken("token-2")
        Host.waitFor { Host.serverLines.find { it.contains("POST /gone/api/account/notification/push_token") } }
        CMPSession.endCurrentSession()
        service.onNewToken("token-3")
        Thread.sleep(300)
        Host.waitFor { true }

        assertEquals("token-1", stored.getString(PushTokenManager.PREFERENCES_CURRENT_TOKEN_KEY, null))
        assertEquals(deviceId, stored.getString(PushTokenManager.PREFERENCES_DEVICE_ID_KEY, null))
        assertTrue(Host.serverLines.none { it.contains("token-3") })
    }
}
