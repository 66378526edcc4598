package com.welroria.coachmeplus

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.JsonParser

import java.util.logging.Logger

import net.openid.appauth.AuthorizationService

class FirebaseService : FirebaseMessagingService() {

    /**
     * Lazy because the service's Context is not attached until the framework creates it, so
     * building this at construction would be too early.
     */
    private val authTokenManager: AuthTokenManager by lazy {
        AuthTokenManager(
            AuthStateManager.getInstance(this),
            AuthorizationService(this)
        )
    }

    private val pushTokenManager: PushTokenManager by lazy {
        PushTokenManager(
            this,
            authTokenManager
        )
    }

    /**
     * Called when message is received.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Check if the Message contains a Notification payload with a body
        remoteMessage.notification?.body?.let { body ->
            logger.info("Got Notification to pass along. Message: $body")

            // cmp_extra is optional; without it the activity receives a null extra.
            val cmpExtraString = remoteMessage.data["cmp_extra"]

            val appViewJson = cmpExtraString?.let {
                val gson = Gson()

                // Malformed JSON throws here, and so does a cmp_extra that is not a JSON object.
                val cmpExtraElement = JsonParser.parseString(cmpExtraString)

                val appViewElement = cmpExtraElement.asJsonObject?.get("app_view")

                // A missing app_view gives null, which Gson writes as the text "null".
                gson.toJson(appViewElement)
            }

            sendNotification(body, appViewJson)
        }
    }

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated, so this is where we'd retrieve that token to store it in our own DB.
     */
    override fun onNewToken(newToken: String) {
        logger.fine("Refreshed token: $newToken")

        // Is the Installation in Session? If not, it will be once we're logged in...
        CMPSession.current?.apply {
            // With no current session the token is only logged, not kept for later.
            logger.info("Pushing new Token to Installation!")

            pushTokenManager.storeNewToken(this, newToken)
        } ?: logger.info("No current session, cannot store new Token.")

    }// onNewToken

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(messageBody: String, appViewJson: String?) {
        // CLEAR_TOP finishes activities above an existing PlatformViewActivity in the task instead
        // of stacking another.
        val intent = Intent(this, PlatformViewActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("notificationAppViewJson", appViewJson)
        }

        // The pending intent fires only once and takes this message's extras if an earlier one is
        // still unsent; IMMUTABLE is required when targeting Android 12 or later.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // The channel must exist before posting; on Oreo and later a notification on an unknown
        // channel is not shown.
        val channelId = createDefaultNotificationChannel(this)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .setColor(ContextCompat.getColor(this, R.color.primaryOrange))

        val notificationManager = NotificationManagerCompat.from(this)

        // Fixed id 0, so each notification replaces the previous one instead of stacking.
        notificationManager.notify(0, notificationBuilder.build())
    }// sendNotification

    companion object {
        private val logger: Logger by lazy { Logger.getLogger(FirebaseService::class.java.name) }

        /**
         * Creating an existing channel again keeps the user's settings for it. The id is returned
         * before Oreo too, where the builder ignores it.
         */
        fun createDefaultNotificationChannel(context: Context): String {
            val channelId = context.getString(R.string.default_notification_channel_id)

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelName = context.getString(R.string.default_notification_channel_name)

                val notificationManager = NotificationManagerCompat.from(context)

                val channel = NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH
                )
                channel.setShowBadge(true)

                notificationManager.createNotificationChannel(channel)
            }

            return channelId
        }
    }
}// FirebaseService
