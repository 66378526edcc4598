/*
 * Obtains the Firebase instance-ID token and reports it to the API through
 * session.installationService, authorizing the call with a fresh access token from
 * authTokenManager. The device ID and the last saved token persist in a private SharedPreferences
 * file. Each request sends the stored device ID and the previous token alongside the new one. Only
 * a successful response replaces currentToken, and a device ID in the response body replaces the
 * stored one, so a failed upload leaves both values unchanged for the next attempt.
 */
package com.welroria.coachmeplus

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.core.content.edit

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private const val TAG = "PushTokenManager"

/**
 * Manages tracking the current Push Token value, and sending it's updates to CoachMePlus API.
 */
class PushTokenManager(context: Context,
                       private val authTokenManager: AuthTokenManager) {

    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Null until a successful response body carries a device id, so the first upload sends
     * DeviceInfo with a null id.
     */
    var deviceId: String?
        get() {
            return preferences.getString(PREFERENCES_DEVICE_ID_KEY, null)
        }
        private set(value) {
            Log.i(TAG, "Storing Device ID, $value")
            preferences.edit {
                putString(PREFERENCES_DEVICE_ID_KEY, value)
            }
        }

    /**
     * Null before the first successful save, so the first request's previousToken is null.
     */
    var currentToken: String?
        get() {
            return preferences.getString(PREFERENCES_CURRENT_TOKEN_KEY, null)
        }
        private set(value) {
            Log.i(TAG, "Storing current token.")
            preferences.edit {
                putString(PREFERENCES_CURRENT_TOKEN_KEY, value)
            }
        }

    /**
     * Only success is handled; if the token lookup fails, nothing is logged or retried.
     */
    fun getAndStoreNewToken(session: CMPSession) {
        FirebaseInstanceId.getInstance().instanceId
            .addOnSuccessListener(object: OnSuccessListener<InstanceIdResult> {
                override fun onSuccess(newToken: InstanceIdResult) {
                    Log.i(TAG, "New Token!")
                    storeNewToken(session,newToken.token)
                }
            })
    }

    fun storeNewToken(session: CMPSession, newToken: String) {
        // The callback gets either an exception or a possibly null token, and the upload runs only
        // when neither problem is present.
        authTokenManager.performActionWithFreshTokens { accessToken, ex ->
            when {
                ex != null -> {
                    Log.e(TAG, "Exception while obtaining fresh Access Token.", ex)
                }

                accessToken == null -> {
                    Log.e(TAG, "Could not obtain fresh Access Token.")
                }

                else -> {
                    session.installationService.updateNotificationPushToken(
                        authorization = "Bearer $accessToken",
                        updateDeviceTokenRequest = UpdateDeviceTokenRequest(
                            token = newToken,
                            device = DeviceInfo(id = deviceId),
                            previousToken = currentToken
                        )
                    ).enqueue(object: Callback<UpdateDeviceTokenResponse> {
                        override fun onFailure(call: Call<UpdateDeviceTokenResponse>, t: Throwable) {
                            Log.e(TAG, "Installation failed to save new Token.", t)
                        }

                        override fun onResponse(
                            call: Call<UpdateDeviceTokenResponse>,
                            response: Response<UpdateDeviceTokenResponse>
                        ) {
                            // A non-2xx response counts as failure and changes no stored value.
                            response.takeIf { it.isSuccessful }?.let { successResponse ->
                                Log.i(TAG, "Saved new token.")
                                // Saved before the body is checked, so the token is kept even when
                                // the device id is missing.
                                currentToken = newToken

                                successResponse.body()?.device?.id?.also {
                                    Log.i(TAG, "Updating Device Id from API Response.")
                                    deviceId = it
                                } ?: run {
                                    Log.e(TAG, "API Response missing Device Id.")
                                }

                            } ?: run {
                                Log.e(TAG, "Failed to save new Token.")
                            }
                        }
                    })
                }
            }
        }
    }

    companion object {
        const val PREFERENCES_NAME = "PushToken"
        const val PREFERENCES_DEVICE_ID_KEY = "device_id"
        const val PREFERENCES_CURRENT_TOKEN_KEY = "current_token"
    }
}
